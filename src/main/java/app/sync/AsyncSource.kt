/*
 * Declares suspending operations for setting an optional id and for pushing.
 */
package app.sync

interface AsyncSource {
  suspend fun setId(id: Long?)

  suspend fun push()
}
