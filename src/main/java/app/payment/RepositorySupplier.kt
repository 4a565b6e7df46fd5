/*
 * Returns the same ScreenEvent instance on every call, typed as Any.
 */
package app.payment

public class RepositorySupplier(public val repository: ScreenEvent) : () -> Any {

  public override fun invoke(): Any = repository
}
