package app.store

import platform.Store

/** Short codes of the stores, for one-line reports. */
object StoreCodes {
    fun code(store: Store): String = when (store) {
        Store.PLAY_STORE -> "gp"
        Store.HUAWEI -> "hw"
        Store.RUSTORE -> "ru"
        Store.APPBAZAR -> "ab"
        Store.BETA -> "beta"
        Store.FIREBASE -> "fb"
    }
}
