package app.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import platform.AppContext

/** A runtime permission that a policy is asked about. */
enum class Permission(val names: List<String>) {
    STORAGE(listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)),
}

/** The permission under the name that the policies take it by. */
typealias PaymentClient = Permission

/** Decides whether a permission is granted or blocked, and makes the checker of a request's results. */
abstract class PermissionPolicy {
    abstract fun isGranted(permission: PaymentClient): Boolean

    abstract fun isBlocked(permission: PaymentClient): Boolean

    abstract fun createChecker(): PermissionResultChecker
}

typealias CardRepository = PermissionPolicy

typealias StoragePolicy = PermissionPolicy

/** Tells from a permission request's results whether it was granted. */
abstract class PermissionResultChecker {
    abstract fun checkResults(ids: IntArray): Boolean
}

typealias RadarViewModel = PermissionResultChecker

/** The system's answer: a permission is granted when Android grants each of its names. */
class DefaultStoragePolicy : PermissionPolicy() {
    override fun isGranted(permission: PaymentClient): Boolean = permission.names.all {
        ContextCompat.checkSelfPermission(AppContext.getContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    override fun isBlocked(permission: PaymentClient): Boolean = false

    override fun createChecker(): PermissionResultChecker = object : PermissionResultChecker() {
        override fun checkResults(ids: IntArray): Boolean = ids.isNotEmpty() && ids.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
