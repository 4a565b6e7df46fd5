package payment

import account.AccountInfo
import appcore.AppConfig
import auth.AuthInfo
import location.LocationInfo
import photosource.PhotoSource
import preferences.Settings
import profile.ProfileSource
import remote.RemoteConfigSource
import user.UserInfo

/** The payment library's payment tools: what the host hands the domain graph (AppComponent). */
interface PaylibPaymentTools {
    fun getAuthInfo(): AuthInfo?
    fun getAppConfig(): AppConfig?
    fun getLocationInfo(): LocationInfo?
    fun getSettings(): Settings?
    fun getUserInfo(): UserInfo?
    fun getProfileSource(): ProfileSource?
    fun getRemoteConfigSource(): RemoteConfigSource?
    /** The photo source of the account store (PhotoScreenProvider). */
    fun getAccountStore(): PhotoSource?
}
