/*
 * Runs a sunbathing scene for grandpa that may only begin in warm, dry weather with the sun high.
 * doStart faces him left or right at random and queues the start animation. Each onIdle call then
 * queues one more idle or rolling animation, picked by weight. Once more than two minutes have
 * elapsed, onIdle queues the ending and calls startScript. The scene's target is a SunbatheMotion
 * built on first access; it places the actor at one of three spots. The listed sunbathe animations
 * play at three quarters speed, and the actor is drawn at twice the base scale.
 */
package grandpa

import app.arena.ArenaEvents.EventListener
import app.arena.ArenaEvents.SceneEvent
import app.arena.ArenaTarget
import app.command.NamedAnimationCommand
import app.command.PlayAnimationCommand
import app.ids.RandomPicker
import app.ids.WeightedRandom
import geometry.Point2
import kotlin.random.Random
import script.Script

class GrandpaSunbathe : ActorSceneBase("grandpa_sunbathe"), EventListener {
    private var done = false
    /**
     * Speed multiplier of 0.75 that getAnimationSpeed returns for every name in slowAnims.
     */
    private val slowScale = 3f / 4
    private val slowAnims = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
    )
    /**
     * Target that chooses its own facing and one of three resting spots when it is constructed.
     */
    private inner class SunbatheMotion : ArenaTarget() {
        init {
            direction = if (Random.nextBoolean()) 1 else 2
            // r falls between 0.4 and just under 0.6, so the offset covers 40% to 60% of the
            // chosen span.
            val r = 0.4f + Random.nextFloat() * 0.2f
            // Pick one of three spots and an offset scaled by r
            val v = when (Random.nextInt(3)) {
                0 -> {
                    nodeId = 0
                    // Offset is a fraction r of the vector from node 0 to node 52; with r = 0.5 he
                    // lies halfway along it.
                    pathNodes().node(52).point().subtract(pathNodes().node(nodeId).point()).scale(r)
                }
                1 -> {
                    nodeId = 52
                    pathNodes().node(50).point().subtract(pathNodes().node(52).point()).scale(r)
                }
                else -> {
                    nodeId = 46
                    // The third spot uses a purely horizontal offset of 60 to 90 units from node
                    // 46, not a node-to-node vector.
                    Point2(r * 150f, 0f)
                }
            }
            setOffset(v)
        }
        // The enclosing scene itself serves as the renderer for this target.
        override fun createRenderer(): Script? = this@GrandpaSunbathe
    }

    fun handleEvent(event: SceneEvent) {
    }

    override fun onEvent(data: Any) {
        return handleEvent(data as SceneEvent)
    }

    /**
     * All four checks must pass: temperature of at least 16, sun elevation above 15, and no
     * falling precipitation.
     */
    override fun canStart(): Boolean {
        return (
            !worldContext.isUnsuitable() &&
            worldContext.weather.temperature() >= 16.0f &&
            spriteContext.astronomy().sun.elevation > 15.0 &&
            !worldContext.precipitation.isFalling()
        )
    }

    override fun doFinish() {
        actorState.remove(this)
    }

    override fun getNextWalkAnim(walkAnim: String, controlled: Boolean): String? {
        // After the end animation a controlled actor turns through rotation/0, while an
        // uncontrolled one gets null here.
        if (walkAnim == "sunbathe/end") {
            if (controlled) {
                return "rotation/0"
            }
            return null
        }
        return super.getNextWalkAnim(walkAnim, controlled)
    }

    override fun canUseBaseAnim(baseAnim: String): Boolean {
        // Stomach and rolling animations are never allowed as a base animation.
        if (baseAnim in arrayOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")) {
            return false
        }
        return super.canUseBaseAnim(baseAnim)
    }

    override fun doStart() {
        direction = if (Random.nextBoolean()) 1 else 2
        addCommand(NamedAnimationCommand("sunbathe/start"))
    }

    override fun onThink() {
        grandpa.setClothSkin(grandpa.nakedFlowersCloth)
    }

    override fun onIdle() {
        // Only the first current animation is checked, and a plain rotation counts as lying on the
        // stomach.
        val isStomach = mainActor.getCurrentAnimationNames()[0] in listOf(
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
        )
        // After 120 seconds a stomach-lying actor first rolls back with rotation2, so the end
        // animation starts from the back.
        if (done || elapsedSeconds > 2 * 60) {
            if (isStomach) {
                addCommand(PlayAnimationCommand("sunbathe/rotation2"))
            }
            addCommand(PlayAnimationCommand("sunbathe/end"))
            return startScript()
        }
        if (isStomach) {
            // Weights 3 and 1 give a 75% chance to stay on the stomach and a 25% chance to roll
            // back.
            val i = RandomPicker(
                Pair(3f, 0),
                Pair(1f, 1),
            ).pick()
            if (i == 0) {
                addCommand(PlayAnimationCommand("sunbathe/idle_stomach"))
            } else {
                addCommand(PlayAnimationCommand("sunbathe/rotation2"))
            }
            return
        }
        // Weights 2, 2 and 1 give each idle variant 40% and the roll onto the stomach 20%.
        val command = WeightedRandom.pick(
            2f to "sunbathe/idle",
            2f to "sunbathe/idle2",
            1f to "sunbathe/rotation",
        )
        addCommand(PlayAnimationCommand(command))
    }

    override val target: ArenaTarget?
        get() = behaviorLazy.value

    override fun getActorScale(): Float {
        // Twice the base scale; a base scale of 0.5 gives 1.0.
        return getBaseScale() * 2f
    }

    override fun getAnimationSpeed(layerId: Int, name: String): Float {
        if (name in slowAnims) { return slowScale }
        return super.getAnimationSpeed(layerId, name)
    }

    /**
     * lazy builds SunbatheMotion once, so its random spot stays fixed for later target reads.
     */
    private val behaviorLazy = lazy { SunbatheMotion() }

    companion object
}
