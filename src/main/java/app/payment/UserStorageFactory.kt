/*
 * Supplies a new UserStorage on each call, so it can be passed straight to lazy as an initializer.
 */
package app.payment

object UserStorageFactory : () -> UserStorage {
    override fun invoke(): UserStorage {
        return UserStorage()
    }
}
