/*
 * Owns a native spine manager created from the renderer's name; dispose marks it disposed,
 * disposes the object repository, checks consistency and destroys the native manager.
 */
package rs.lib.mp.spine

import j5.Physics
import rs.lib.mp.pixi.GlRenderStage
import app.thread.Clock

class RsSpineManager(val renderer: GlRenderStage) {
    
    val pointer = Physics.engine.getSpine().createSpineManager(renderer.name)

    var isDisposed = false
    val spineObjectRepo = SpineObjectRepo(this)

    fun dispose() {
        isDisposed = true
        spineObjectRepo.dispose()
        val pointer = this.pointer;
        val physics = Physics.engine;
        // A failed check does not stop destruction below; the thrown exception is posted to the
        // main clock, so it is not raised inside dispose.
        if (!physics.checkConsistency(pointer)) {
            // report the consistency failure 500 ms later from the timer queue
            Clock.mainThread.postDelayed( {
                throw IllegalStateException("DEFERRED 500 ms. SpineManager consistency failed");
            }, 500);
        }
        physics.getSpine().destroySpineManager(pointer);
    }
}
