package platform

import account.AccountInfo
import android.content.Context

/** The payment library's platform tools (the device and app it runs in). */
interface PaylibPlatformTools {
    fun getContext(): Context?
    fun getAccountInfo(): AccountInfo?
}
