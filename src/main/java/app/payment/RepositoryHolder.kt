/*
 * Holds a data repository so it can be passed as one value.
 */
package app.payment

public class RepositoryHolder(public val repository: DataRepository)
