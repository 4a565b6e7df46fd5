package grandpa

import landscape.spine.SpineActor
import app.command.Command
import app.village.grandma.GrandmaActor
import app.village.human.ScriptHuman
import grandpastate.GrandpaState

abstract class GrandpaScene2(id: String) : ScriptHuman(id) {

    init {
        // Scenes built on this class move grandpa with no inertia.
        commandFactory.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun getBlendTime(cur: String, next: String): Float {
        if (next == "umbrella/end_left") {
            return 0.0f
        }
        return super.getBlendTime(cur, next)
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.isNonRotationAnim(baseAnim)
    }

    fun getGrandpaPos(): GrandmaActor {
        return (arena.grandma)
    }

    fun getGrandpa(): Grandpa {
        // Throws if the scene actor is not a Grandpa.
        return (actor as Grandpa)
    }

    protected fun getGrandpaState(): GrandpaState {
        return getGrandpa().getState3()
    }

    inner class StretchAction : Command() {

        override val name: String
            get() = "stretch"

        override fun start() {
            val actor = getSpineActor()
            actor.isVisible = true
            // The animation is not looped, so the action ends with the stretch track, and finish
            // then puts grandpa back in his standing pose.
            tracker.playNamed(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun finish() {
            super.finish()
            getGrandpa().setStand()
        }

    }


    /** Sets the scene up when it starts (gait, placement, first commands). */
    protected open fun onSetup() {}

    override fun onStart() {
        super.onStart()
        onSetup()
    }

    protected fun playUmbrellaAnim() {
        addPlay("umbrella/start_left")
    }

    override fun onInit() {
        super.onInit()
        arenaActor.loadAsync { }
        getGrandpaPos().loadAsync { }
    }

    override fun onDispose() {
        super.onDispose()
    }

    companion object {
        private val headParts = arrayOf(
            "head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back"
        )
    }

}
