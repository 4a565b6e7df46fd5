/*
 * Repeats an idle animation a random number of times, then hands over to the script. The count is
 * drawn once, lazily. Each isThinkingPaused call compares the plays so far with that count before
 * counting one more.
 */
package village

import app.arena.ActivityResult
import app.arena.ScriptArenaActor
import kotlin.random.Random

abstract class RandomRepeatAnimation(id: String = "randomRepeat") : ScriptArenaActor(id = id) {
    private var playedCount = 0
    @get:JvmName("repeatChanceValue") @set:JvmName("putRepeatChance") protected var repeatChance = 0.5f
    private var chanceScale = 1.0f

    /**
     * Lazy, so repeatChance and minRepeats only matter if they are set before the first
     * getRepeatCount call.
     */
    private val repeatCountLazy = lazy { computeRepeatCount() }

    @set:JvmName("putMinRepeats") protected var minRepeats = 1

    private var hardMaxRepeats = 50

    /**
     * Stops at the first count that reaches minRepeats and passes a roll under repeatChance, or
     * once the count exceeds hardMaxRepeats, so the result is at most 51. With minRepeats 1 and
     * chance 0.5, a count of 1 comes out half the time and 2 a quarter of the time.
     */
    private fun computeRepeatCount(): Int {
        var count = 1
        while (true) {
            if (count >= minRepeats && Random.nextFloat() < repeatChance / chanceScale) {
                break
            }
            if (count > hardMaxRepeats) {
                break
            }
            check(count <= 1000) { "Unexpected count=$count" }
            count++
        }
        return count
    }


    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun isThinkingPaused(): Boolean {
        // With a repeat count of 2, the third call is the first to return true and start the
        // script.
        val done = playedCount >= getRepeatCount()

        ++playedCount

        if (done) startScript()

        return done
    }

    fun getRepeatChance(): Float = repeatChance

    protected fun getRepeatCount(): Int = repeatCountLazy.value

    protected fun getRemainingRepeats(): Int = getRepeatCount() - playedCount

    protected fun getPlayedRepeats(): Int = playedCount

    fun setRepeatChance(repeatChance: Float) {
        this.repeatChance = repeatChance
    }

    fun setMinRepeats(minRepeats: Int) {
        this.minRepeats = minRepeats
    }

    /** Plays one repeat; called on each think until the repeats are done. */
    open fun doAnim() {}

    override fun onIdle() = doAnim()

    /** Called when the sequence starts, before its first repeat. */
    open fun initialize() {}

    /** Called when the sequence finishes. */
    open fun updateSequence() {}

    override fun onStart() {
        super.onStart()
        initialize()
    }

    override fun doFinish() {
        super.doFinish()
        updateSequence()
    }
}
