/*
 * Holds the display texts and enabled state of one subscription choice for a billing period, with
 * value equality over all seven fields. Every field but type is var, so equals and hashCode change
 * when one is edited, and an instance changed while it is a set member or map key is no longer
 * found there.
 */
package app.subscription

class SubscriptionVariant(
    val type: BillingPeriod,
    var isEnabled: Boolean = true,
    var duration: String = "",
    var price: String = "",
    var oldPrice: String = "",
    var summary: String = "",
    var rules: String? = null
) {
    var enabled: Boolean
        get() = isEnabled
        @JvmName("setEnabledValue")
        set(value) {
            isEnabled = value
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscriptionVariant) return false

        if (type != other.type) return false
        if (isEnabled != other.isEnabled) return false
        if (duration != other.duration) return false
        if (price != other.price) return false
        if (oldPrice != other.oldPrice) return false
        if (summary != other.summary) return false
        if (rules != other.rules) return false

        return true
    }

    /**
     * Uses the same seven fields as equals, folded with multiplier 31; a null rules adds 0,
     * matching equals where two nulls are equal.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + isEnabled.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + oldPrice.hashCode()
        result = 31 * result + summary.hashCode()
        result = 31 * result + (rules?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SubscriptionVariant(type=$type, isEnabled=$isEnabled, duration=$duration, price=$price, oldPrice=$oldPrice, summary=$summary, rules=$rules)"
    }
}
