/*
 * On each idle call, queues one play of the given animation.
 */
package village

open class ScriptRandomRepeatAnimation(private val animationName: String) : RandomRepeatAnimation("ScriptRandomRepeatAnimation") {

    override fun onIdle() {
        addPlay(animationName)
    }
}
