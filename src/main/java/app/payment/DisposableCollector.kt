/*
 * A callback that adds each Disposable it receives to the owning PaymentFlow's disposables.
 */
package app.payment

import app.scheduling.Disposable

internal class DisposableCollector(private val owner: PaymentFlow) : (Disposable) -> Unit {

	override fun invoke(disposable: Disposable) {
		owner.disposables.add(disposable)
	}
}
