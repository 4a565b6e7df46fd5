package app.usecase

/** The signed-in user's id, null when no user is signed in. */
fun interface GetUserIdUseCase {
    suspend operator fun invoke(): String?
}
