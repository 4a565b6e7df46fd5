package payment.finish

/** Keeps the state of the sheet's purchase and its id (the invoice the sheet was opened for). */
class PaylibStateManager(private val purchaseId: String?) {
    @Volatile
    private var state: PaylibState = PaylibState.Idle

    fun getState(): PaylibState = state

    fun setState(value: PaylibState) {
        state = value
    }

    fun getPurchaseId(): String? = purchaseId
}
