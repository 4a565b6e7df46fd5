/*
 * Shared base for cat scripts: it sets command speed on construction, picks blend times for
 * specific cat animation transitions, gives each prepared actor a random scale, and logs an error
 * on any tick where the cat's X is beyond 3000 in either direction.
 */
package app.cat

import animal.AnimalScript
import logging.Log
import kotlin.random.Random

abstract class CatScript(id: String) : AnimalScript(id) {

    private var zSettleTime = 0f
    private var worldZAnchor = 0f

    val cat: Cat
        get() = actor as Cat

    init {
        commandFactory.setSpeed(2f)
    }

    /**
     * The cases are tested top to bottom and the first match wins; a 0 blend makes the two listed
     * scene endings cut straight to the next animation, and any unlisted pair uses the parent's
     * time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        when {
            cur == "walk/0" && next == "walk/turn" -> return 0.1f
            cur == "run/0" && next == "run/turn" -> return 0.1f

            cur.startsWith("idle/") && next == "walk/start" -> return 0.3f
            cur == "walk/stop" && next.startsWith("idle/") -> return 0.4f

            cur == "walk/0" && next.startsWith("idle/") -> return 0.25f
            cur.startsWith("idle/") && next == "walk/0" -> return 0.25f

            cur == "scene/grandma_pet/end" -> return 0f
            cur == "grandpa/fisher/fishing_busted" -> return 0f

            else -> return super.getBlendTime(cur, next)
        }
    }

    override fun onBeforeUpdate() {
        super.onBeforeUpdate()
        spineObject.onPostUpdate.dispatch()
    }

    override fun onPrepare() {
        super.onPrepare()
        // nextFloat is in [0,1), so the scale falls in [0.9,1.1); for example, 0.5 gives 1.0.
        arenaActor.scaleFactor = Random.nextFloat() * 0.2f + 0.9f
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        val dt = deltaMs * 0.001f

        // The problem is logged rather than thrown, so the tick carries on.
        if (Math.abs(actor.worldX) > 3000.0f) {
            Log.putFloat("cat.worldX", actor.worldX)
            Log.error(IllegalStateException("Cat.x more than expected"))
        }

        val settleTime = zSettleTime
        if (settleTime > 0.0f) {
            zSettleTime = settleTime - dt
            // Ease worldZ exponentially toward the anchor
            val expFactor = kotlin.math.exp((-2.0f * dt).toDouble()).toFloat()

            actor.worldZ = worldZAnchor + (actor.worldZ - worldZAnchor) * expFactor
        }
    }
}
