package app.payment

import ru.rustore.sdk.pay.model.Url

/**
 * The avatar may be absent; name is always present.
 */
internal data class User(
	val name: String,
	val avatarUrl: Url?
)
