package ru.rustore.sdk.billingclient.model.user

/** Authorization status by RuStore application */
data class UserAuthorizationStatus(
    /** Is user's authorization data is valid */
    val authorized: Boolean,
)
