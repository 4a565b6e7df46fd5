/*
 * Supplies a new ClientInfo on each call, so it can be passed straight to lazy as an initializer.
 */
package app.payment

object ClientInfoFactory : () -> ClientInfo {
    override fun invoke(): ClientInfo {
        return ClientInfo()
    }
}
