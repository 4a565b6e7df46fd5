package usersettings

import account.AccountInfo
import app.sync.AsyncStore
import checkout.PaymentMethodSelector
import logging.LoggerFactory
import providers.Provider
import user.UserInfo

/**
 * The account store of the payment domain (app.sync.AsyncStore), which the host's account, session
 * config and user would make: nothing in the tree implements that store, so none is made here.
 */
class AsyncStoreFactory(
    val itemStore: Provider,
    val accountInfo: Provider,
    val sessionConfig: Provider,
    val userInfo: Provider,
    val loggerFactory: Provider,
) : Provider {
    override fun get(): Any? = null
}

/** The user's payment settings (AppComponent.createUserSettings); nothing calls a member of them. */
class UserSettings(
    val accountStore: AsyncStore?,
    val userInfo: UserInfo,
    val accountInfo: AccountInfo,
    val loggerFactory: LoggerFactory,
    val paymentMethodSelector: PaymentMethodSelector,
)
