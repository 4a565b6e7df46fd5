/*
 * Runs the subclass's load once successfully: a mutex serialises callers, and a deferred completed
 * afterwards lets awaitReady suspend until that load is done.
 */
package io.reader

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class LockedReader {
    private val mutex = Mutex()
    private val channel = CompletableDeferred<Unit>()

    suspend fun awaitReady() {
        channel.await()
    }

    protected abstract suspend fun load()

    // Loads only once; callers racing here wait on the mutex
    suspend fun readLocked() {
        if (channel.isCompleted) {
            return
        }
        mutex.withLock {
            // Rechecked under the lock so that a caller which waited does not load again.
            if (channel.isCompleted) {
                return
            }
            load()
            channel.complete(Unit)
        }
    }
}
