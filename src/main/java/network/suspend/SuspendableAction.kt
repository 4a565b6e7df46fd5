/*
 * One suspending action whose execute returns an untyped, possibly null result.
 */
package network.suspend

public interface SuspendableAction {

    public suspend fun execute(): Any?
}
