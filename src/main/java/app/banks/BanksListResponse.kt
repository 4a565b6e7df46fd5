/*
 * Holds a bank list with the response's meta client as a value object, comparing, hashing and
 * printing by both fields, so two responses with equal meta and equal lists count as equal.
 */
package app.banks

import network.NetworkResponse
import network.PaymentClient

class BanksListResponse(override val meta: PaymentClient?, val banksList: ArrayList<Any?>) :
    NetworkResponse {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BanksListResponse) return false
        if (meta != other.meta) return false
        if (banksList != other.banksList) return false
        return true
    }

    override fun hashCode(): Int {
        // A null meta hashes to 0, which keeps a meta-less response hashable and matches equals
        // treating two null metas as equal.
        var result = meta?.hashCode() ?: 0
        result = 31 * result + banksList.hashCode()
        return result
    }

    override fun toString(): String {
        return "BanksListResponse(meta=$meta, banksList=$banksList)"
    }
}
