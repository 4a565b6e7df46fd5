package yo.lib.mp.model

import app.system.SystemContext
import platform.Platform
import platform.Store

/** Addresses of the program's page in the store it is distributed through. */
object StoreUtil {
    /** The program's page in its store: RuStore's catalog for RuStore builds, else Google Play. */
    @JvmStatic
    fun getProductPageUrl(): String {
        val packageName = SystemContext.requireInstance().appContext.packageName
        return if (Platform.store == Store.RUSTORE) "https://www.rustore.ru/catalog/app/$packageName"
        else "https://play.google.com/store/apps/details?id=$packageName"
    }

    /** Where the program is rated: its store page. */
    fun getProductRatePageUrl(): String = getProductPageUrl()

    /** Short link to the free edition's store page, used in shared texts. */
    val shortDownloadFreeUrl: String
        get() = getProductPageUrl()
}
