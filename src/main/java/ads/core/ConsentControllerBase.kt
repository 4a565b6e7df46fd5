package ads.core

import rs.core.event.EventSignal
import rs.core.task.RsTask

/**
 * The user's consent to ads: whether ads may be requested and personalised, the task that asks
 * for consent, and onConsentChange, dispatched with the controller when ads become allowed.
 */
abstract class ConsentControllerBase {
    /** Set when the user needs no consent (edition, store or region); both checks then pass. */
    var isConsentExempt = false

    val onConsentChange = EventSignal()

    abstract var consentTask: RsTask?

    abstract fun canRequestAds(): Boolean

    abstract fun isConsentObtained(): Boolean

    abstract fun isPrivacyOptionsRequired(): Boolean

    abstract fun dispose()
}
