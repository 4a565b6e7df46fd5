package app.arena

import app.landscape2.Landscape

/**
 * Binds each arena actor to the arena it belongs to.
 */
abstract class ArenaActorBase(val arena: BaseArena) : Landscape() {
    /** Sets up the landscape view's projector; runs when the landscape starts to attach, before its parts. */
    protected open fun initProjector() {}

    /** Stops the track that setTrack() started. */
    open fun clearTrack() {}

    override fun onAttachBegin() {
        super.onAttachBegin()
        initProjector()
    }
}
