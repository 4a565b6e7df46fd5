/*
 * Base class for cattle. It pairs a head activity, attached at construction, with an optional tail
 * script. Setting isHeadDown plays a head track on track 1. Replacing tailScript cancels the old
 * script, attaches the new one and gives it the ticker, and starts it unless the animal is
 * disposed. onInit restarts the head and creates the tail script, doAdded copies the ticker to
 * both, and dispose cancels both.
 */
package village.cattle

import animal.Animal
import app.arena.BaseArena
import time.units.DelegateFactory
import kotlin.random.Random

abstract class Cattle(arena: BaseArena) : Animal(arena) {
    companion object {
        fun randomDelay(): Long {
            val wait = LongRange(0L, 60000L)
            // LongRange is inclusive, so the delay falls anywhere from 0 to 60000.
            return wait.random(Random.Default)
        }
    }

    /**
     * True plays graze/tracks/head/end and false plays graze/tracks/head/start.
     */
    private val headDownProperty = DelegateFactory.observable(false) { value ->
        playAnimation(1, if (value) "graze/tracks/head/end" else "graze/tracks/head/start")
    }
    var isHeadDown: Boolean by headDownProperty

    val head = CattleHead().also { it.attach(this) }

    private val tailScriptProperty = DelegateFactory.observingChange<ScriptCattleTail?>(null) { prevScript, tailScript ->
        prevScript?.cancel()
        if (tailScript != null) {
            tailScript.attach(this)
            // The ticker is copied at assignment time, and doAdded copies it again once the animal
            // is added.
            tailScript.ticker = ticker
            if (!isDisposed) {
                tailScript.start()
            }
        }
    }
    var tailScript: ScriptCattleTail? by tailScriptProperty

    fun isNotWinter() = context.seasonId != "winter"

    /**
     * Any cattle that is not standing counts as grazing.
     */
    fun isGrazing() = !isStanding

    override fun dispose() {
        tailScript?.cancel()
        tailScript = null
        head.cancel()
        super.dispose()
    }

    override fun doAdded() {
        super.doAdded()
        head.ticker = ticker
        tailScript?.ticker = ticker
    }

    override fun onInit() {
        super.onInit()
        head.cancel()
        head.start()
        tailScript = createTailScript()
    }

    protected abstract fun createTailScript(): ScriptCattleTail?
}
