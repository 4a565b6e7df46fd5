/*
 * Holds one Repository so it can be passed around as a single value.
 */
package app.payment

class RepositoryHolder3(
    val repository: Repository
)
