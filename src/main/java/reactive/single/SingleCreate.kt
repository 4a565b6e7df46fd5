/*
 * Runs a source block against a SingleEmitterImpl. Downstream receives the emitter first, so it
 * can dispose before the source runs. Anything the source throws goes to the emitter's onError.
 */
package reactive.single

internal class SingleCreate(
    private val source: (SingleEmitter) -> Unit,
) : Single() {
    override fun subscribe(downstream: SingleObserver) {
        val emitter = SingleEmitterImpl(downstream)
        downstream.onSubscribe(emitter)
        try {
            source(emitter)
        } catch (t: Throwable) {
            emitter.onError(t)
        }
    }
}
