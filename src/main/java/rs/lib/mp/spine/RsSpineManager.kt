package rs.lib.mp.spine

import j5.Physics
import rs.lib.mp.pixi.GlRenderStage
import z4.Clock

class RsSpineManager(val renderer: GlRenderStage) {
    
    val pointer = Physics.instance.backend().spineApi().createSpineManager(renderer.name)

    var isDisposed = false
    val spineObjectRepo = SpineObjectRepo(this)

    fun dispose() {
        // Set before the repo is disposed, so the flag is already true while objects are released.
        isDisposed = true
        spineObjectRepo.dispose()
        val pointer = this.pointer;
        val physics = Physics.instance;
        // A failed check does not stop teardown; the throw is posted 500 ms later from the timer
        // queue, and destroySpineManager still runs now.
        if (!physics.backend().checkConsistency(pointer)) {
            // report the consistency failure 500 ms later from the timer queue
            Clock.timers().postDelayed( {
                throw IllegalStateException("DEFERRED 500 ms. SpineManager consistency failed");
            }, 500);
        }
        physics.backend().spineApi().destroySpineManager(pointer);
    }
}
