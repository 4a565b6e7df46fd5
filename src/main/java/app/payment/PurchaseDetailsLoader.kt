/*
 * Builds the stream that fetches purchase details for a discount request. Invoking it with Unit
 * reads the purchase id, chosen coupons and bonus selection, then chains fetch, parse, repository
 * mapping and interactor mapping, with errors passed to an interactor-backed handler. Nothing runs
 * until the returned Observable is subscribed.
 */
package app.payment

import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseDetailsLoader(
	private val component: PurchaseContext,
	private val request: DiscountRequest
) : (Unit) -> Observable<Data.PurchaseDetails> {

	override fun invoke(unit: Unit): Observable<Data.PurchaseDetails> {
		val interactor = component.purchaseInteractor
		val repository = interactor.purchaseRepository
		val purchaseId: PurchaseId = request.purchaseId
		val selectedCoupons = request.selectedCoupons
		val bonusesSelectionState = request.bonusesSelectionState
		val dataSource = repository.dataSource
		// The request runs on the io scheduler; each layer then maps the result in turn.
		return Observable.fromCallable(
			PurchaseDetailsCallable(purchaseId, dataSource, selectedCoupons, bonusesSelectionState)
		)
			.subscribeOn(Schedulers.io())
			.flatMap(PurchaseDetailsResponseParser(dataSource.responseParser))
			.map(PurchaseDetailsMapper(repository))
			.map(PurchaseDetailsResultMapper(interactor))
			.onErrorResumeNext(PurchaseDetailsErrorHandler(interactor))
	}
}
