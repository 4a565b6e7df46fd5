// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// whether the user is signed in to RuStore.
package ru.rustore.sdk.pay.model

enum class UserAuthorizationStatus {
    AUTHORIZED, UNAUTHORIZED
}
