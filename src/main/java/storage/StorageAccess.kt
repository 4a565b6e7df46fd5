package storage

import android.os.Build
import permission.AndroidStoragePermissions
import saf.AndroidDocumentAccess

/** The program's access to shared storage: permissions, documents and the storage places it uses. */
object StorageAccess {
    @JvmStatic
    var permissions: AndroidStoragePermissions? = null

    @JvmStatic
    var documentAccess: AndroidDocumentAccess? = null

    private val storages = ArrayList<Storage>()

    /** From Android 10 apps see shared storage only through the storage access framework. */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun addStorage(storage: Storage) {
        if (!storages.contains(storage)) storages.add(storage)
    }
}
