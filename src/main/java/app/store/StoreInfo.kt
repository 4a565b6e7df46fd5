package app.store

import distribution.Edition
import platform.Platform
import platform.Store

/** The store and edition this build is distributed as, as the support report names them. */
object StoreInfo {
    val store: Store
        get() = Platform.store

    /** A build of the free edition. */
    fun isFree(): Boolean = Platform.edition == Edition.FREE

    /** The build's flavour: its edition, in lower case. */
    fun flavor(): String = Platform.edition.name.lowercase()

    /** Support mail can be sent from every store's build. */
    fun isEmailSupported(): Boolean = true
}
