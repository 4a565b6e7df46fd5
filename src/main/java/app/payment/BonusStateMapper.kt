/*
 * Turns a nullable Bonuses record into a BonusesInfo variant picked by its state string, ignoring
 * case; null input or an unknown state gives None. Both locked states also parse a lock reason,
 * and a missing or unknown reason is logged and rethrown as IllegalStateException instead of
 * falling back to None.
 */
package app.payment

import logging.Log
import java.util.Locale

class BonusStateMapper(private val logger: ErrorLogger) {

	fun toBonusState(bonuses: Bonuses?): BonusesInfo {
		if (bonuses == null) {
			return BonusesInfo.None
		}
		val id = bonuses.id
		val earned = bonuses.earned
		val spent = bonuses.spent
		val available = bonuses.available

		// Locale.ROOT keeps matching stable: under a Turkish locale, "withdrawal" would uppercase
		// its i to a dotted İ and miss its branch.
		return when (bonuses.state.uppercase(Locale.ROOT)) {
			"ACCRUAL" -> BonusesInfo.Accrual(id, available, spent)
			"WITHDRAWAL" -> BonusesInfo.Withdrawal(id, earned, spent)
			"ACCRUAL_LOCKED" -> BonusesInfo.AccrualLocked(
				id = id,
				total = earned,
				available = spent,
				lockReason = parseLockReason(bonuses)
			)
			"WITHDRAWAL_LOCKED" -> BonusesInfo.WithdrawalLocked(
				id = id,
				total = earned,
				available = spent,
				lockReason = parseLockReason(bonuses)
			)
			else -> BonusesInfo.None
		}
	}

	private fun parseLockReason(bonuses: Bonuses): LockReason {
		return try {
			val reason = bonuses.lockReason
				?: throw IllegalArgumentException("Bonuses lockReason is required for locked state: ${bonuses.state}")
			
			LockReason.valueOf(reason.uppercase(Locale.ROOT))
		} catch (e: Throwable) {
			Log.e(logger.tag,e)
			throw IllegalStateException("Failed to map bonuses lockReason for state: ${bonuses.state}", e)
		}
	}

	fun map(bonuses: Bonuses?) = toBonusState(bonuses)
}
