/*
 * Holds an optional purchase id and invoice id with value equality: two instances match when both
 * ids are equal, and two nulls count as equal.
 */
package app.purchase

class ApplicationInfo(val purchaseId: String?, val invoiceId: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplicationInfo) return false

        if (purchaseId != other.purchaseId) return false
        if (invoiceId != other.invoiceId) return false

        return true
    }

    override fun hashCode(): Int {
        // A null id hashes as 0, so two instances with both ids null share hash 0.
        var result = purchaseId?.hashCode() ?: 0
        result = 31 * result + (invoiceId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ApplicationInfo(purchaseId=$purchaseId, invoiceId=$invoiceId)"
    }
}
