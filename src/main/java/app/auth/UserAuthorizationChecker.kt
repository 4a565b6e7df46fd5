/*
 * Reports the user as authorized exactly when the user-id use case returns a non-null id, wrapped
 * in the billing client's status type.
 */
package app.auth

import app.usecase.GetUserIdUseCase
import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus

class UserAuthorizationChecker(
    private val getUserIdUseCase: GetUserIdUseCase,
) {
    suspend fun checkUserAuthorization(): UserAuthorizationStatus {
        return UserAuthorizationStatus(
            authorized = getUserIdUseCase() != null
        )
    }
}
