package params

import account.AccountInfo
import app.sync.AsyncStore
import user.UserInfo

/** The payment session's parameters (AppComponent.createSessionParams); nothing calls a member of them. */
class SessionParams(val userInfo: UserInfo, val accountInfo: AccountInfo, val accountStore: AsyncStore?) {
    companion object
}

/** The payment sync's parameters (AppComponent.createSyncParams); nothing calls a member of them. */
class SyncParams(val userInfo: UserInfo, val accountInfo: AccountInfo, val accountStore: AsyncStore?)
