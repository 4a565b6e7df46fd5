/*
 * Pairs an error module with an error logger as one dependency.
 */
package app.payment

public class RepositoryLoggerHolder(
  public val repository: ErrorModule,
  public val logger: ErrorLogger,
)
