/*
 * Holds a user's name and an avatar Url that may be null.
 */
package app.payment

import ru.rustore.sdk.pay.model.Url

data class User(
	val name: String,
	val avatarUrl: Url?
)
