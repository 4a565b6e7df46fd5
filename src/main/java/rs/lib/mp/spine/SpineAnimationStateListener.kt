package rs.lib.mp.spine

/**
 * Receives the native animation events of a state or a track entry; type is 0 start, 1 interrupt,
 * 2 end, 3 complete, 4 dispose, 5 event (event carries the event name).
 */
abstract class SpineAnimationStateListener(val rendererHash: Int) {
    abstract fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String)
}
