/*
 * A CardRepository policy that reports every permission as granted and none as blocked, and hands
 * out a checker whose checkResults accepts any ids.
 */
package app.permissions

class AllowAllPolicy : CardRepository() {
    private class AllowAllChecker internal constructor() : RadarViewModel() {
        override fun checkResults(ids: IntArray): Boolean {
            return true
        }
    }

    override fun isGranted(permission: PaymentClient): Boolean {
        return true
    }

    override fun isBlocked(permission: PaymentClient): Boolean {
        return false
    }

    override fun createChecker(): RadarViewModel {
        return AllowAllChecker()
    }
}
