package grandpa

import character.HumanActor
import app.command.Command
import grandma.Grandma
import app.village.human.ScriptHuman
import state.State3

abstract class GrandpaScene2(id: String) : ScriptHuman(id) {

    init {
        // Scenes built on this class move grandpa with no inertia.
        commandFactory.setInertiaMode(HumanActor.InertiaMode.NO_INERTIA)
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

    fun getGrandpaPos(): Grandma {
        return (arena.getGrandma())
    }

    fun getGrandpa(): Grandpa {
        // Throws if the scene actor is not a Grandpa.
        return (actor as Grandpa)
    }

    protected fun getGrandpaState(): State3 {
        return getGrandpa().getState3()
    }

    inner class StretchAction : Command() {

        override fun getLabel(): String {
            return "stretch"
        }

        override fun start() {
            val actor = getActor()
            actor.visible = true
            // The animation is not looped, so the action ends with the stretch track, and finish
            // then puts grandpa back in his standing pose.
            tracker.playNamed(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun finish() {
            super.finish()
            getGrandpa().setStandingPose()
        }

    }


    protected fun playUmbrellaAnim() {
        arena.getActorFactory().createActor("grandpa", "umbrella", "animation", 1f)
    }

    override fun onInit() {
        super.onInit()
        getTargetActor().load { }
        getGrandpaPos().load { }
    }

    override fun release() {
        super.release()
    }

    companion object {
        private val headParts = arrayOf(
            "head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back"
        )
    }

}
