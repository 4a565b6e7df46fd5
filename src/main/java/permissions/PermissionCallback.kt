package permissions

/**
 * Told the answer to a runtime permission request: true when every permission asked was granted.
 */
fun interface PermissionCallback {
    fun onResult(granted: Boolean)
}
