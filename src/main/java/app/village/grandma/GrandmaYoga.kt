/*
 * Runs grandma's yoga session as a script that queues short pose scripts. On each idle turn it may
 * insert a standing breather, then chooses a pose family (stand, sit or lie) and queues a
 * transition into it plus one exercise taken out of that family's list. Only the transition
 * scripts change the shared pose field; the exercise scripts build their animation names from
 * their own pose and variant. The session stops after five exercises or once no family has
 * exercises left. A fixed YogaThread target renders this script.
 */
package app.village.grandma

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.ids.Random
import logging.Log
import rs.core.p
import script.Script
import util.DirectionUtils
import village.RandomRepeatAnimation
import kotlin.random.Random as KotlinRandom

class GrandmaYoga : GrandmaScript("grandma_yoga") {
    /**
     * Counts the exercises queued; onIdle stops the script when the count reaches maxPoses.
     */
    private var poseCount = 0

    private val maxPoses = 5

    /**
     * Factories are removed as they are used, so each of the seven exercises runs at most once per
     * session; the lists belong to this instance.
     */
    private val poseSequences =
        mapOf(
            "stand" to
                mutableListOf<() -> ScriptArenaActor>(
                    { StandPose1() },
                    { StandPose2() },
                    { StandPose3() },
                    { StandPose4() },
                ),
            "sit" to mutableListOf<() -> ScriptArenaActor>({ SitPose2() }, { SitPose1() }),
            "lie" to mutableListOf<() -> ScriptArenaActor>({ LiePose() }),
        )

    /**
     * The pose grandma is in; only ChangePoseScript changes it.
     */
    private var pose = "stand"

    /**
     * Created on the first read of target and reused afterwards.
     */
    private val yogaThread =
        lazy {
            YogaThread()
        }

    override val target: ArenaTarget?
        get() = yogaThread.value

    override fun isNonRotationAnim(baseAnim: String): Boolean = false

    /**
     * Idle only while the world context is not loaded and the season is not winter.
     */
    override fun isIdle(): Boolean =
        !worldContext.isLoaded && seasonId != "winter"

    /**
     * Queues a transition to stand, which finishes at once when grandma already stands, and plays
     * yoga/end.
     */
    override fun beforeStart() {
        addCommand(ChangePoseScript(nextPose = "stand"))
        playNamed("yoga/end")
    }

    override fun onThink() {
        grandma.setClothSkin("yoga")
    }

    override fun onIdle() {
        // While standing, a 20% chance queues a short yoga/idle breather before the next exercise.
        if (pose == "stand" && KotlinRandom.nextFloat() < 0.2f) {
            addCommand(IdleScript())
        }

        // This local copy shadows the field; reassigning it below does not move grandma, the
        // queued ChangePoseScript does.
        var pose = this.pose
        val nextPose = nextPose(pose)

        p("pose=$pose, nextPose=$nextPose, pose.size=${poseSequences.getValue(pose).size}, nextPose.size=${poseSequences.getValue(nextPose).size}")

        // Switches when the current family is used up, or with a 50% chance when the next family
        // still has exercises. Example: standing with all four stand poses used, nextPose gives
        // sit and the switch is forced.
        if (poseSequences.getValue(pose).isEmpty() ||
            (
                poseSequences.getValue(nextPose).isNotEmpty() &&
                    KotlinRandom.nextFloat() < 0.5f
            )
        ) {
            pose = nextPose
        }

        // If the chosen family is also empty, the session logs the count and stops.
        val list = poseSequences.getValue(pose)
        val exerciseIndex = Random.nextIndex(list)
        if (list.isEmpty()) {
            Log.record("exerciseCounter", poseCount)
            Log.info("No exercises to run")
            stopScript()
            return
        }

        // Removing the factory keeps it from being picked again; the transition is queued before
        // the exercise so the pose is right when the exercise starts.
        val exercise = list.removeAt(exerciseIndex)
        val script = exercise()
        addCommand(ChangePoseScript(nextPose = pose))
        addCommand(script)
        poseCount++

        if (poseCount >= maxPoses) {
            stopScript()
        }
    }

    override fun getScale6(): Float = 0.1f

    override fun onStart() {
        playNamed("yoga/start")
    }

    /**
     * Example: pose stand, variant 3 and anim idle give yoga/stand/pose_3/idle.
     */
    private fun formatAnimName(
        pose: String,
        variant: Int,
        anim: String,
    ): String = "yoga/$pose/pose_$variant/$anim"

    private open inner class IdleScript : ScriptArenaActor("idle") {
        override fun onStart() {
            playNamed("yoga/idle")
            stopScript()
        }
    }

    /**
     * Compares against the outer pose. Going from stand to lie plays the sit start, then the lie
     * start; going from lie to stand plays the lie end, then the sit end; from sit it moves one
     * step either way.
     */
    private open inner class ChangePoseScript(
        private val nextPose: String,
    ) : ScriptArenaActor("idle") {
        override fun onStart() {
            if (pose == nextPose) {
                finishNow()
            } else {
                if (pose == "stand") {
                    if (nextPose == "sit" || nextPose == "lie") {
                        playNamed("yoga/sit/start")
                    }
                    if (nextPose == "lie") {
                        playNamed("yoga/lie/start")
                    }
                } else if (pose == "sit") {
                    if (nextPose == "stand") {
                        playNamed("yoga/sit/end")
                    } else if (nextPose == "lie") {
                        playNamed("yoga/lie/start")
                    }
                } else if (pose == "lie") {
                    if (nextPose == "stand" || nextPose == "sit") {
                        playNamed("yoga/lie/end")
                    }
                    if (nextPose == "stand") {
                        playNamed("yoga/sit/end")
                    }
                }

                // The outer pose changes through the callback, not at once.
                addCallback { pose = nextPose }
                stopScript()
            }
        }
    }

    /**
     * Its private pose and variant shadow the outer pose, so animation names do not follow the
     * session's current pose.
     */
    private abstract inner class PoseScript(
        private val pose: String,
        private val variant: Int,
    ) : RandomRepeatAnimation() {
        protected fun playAnim(name: String) {
            playNamed(formatAnimName(pose, variant, name))
        }
    }

    private abstract inner class SimplePose(
        pose: String,
        variant: Int,
    ) : PoseScript(pose, variant) {
        override fun beforeStart() {
            playAnim("end")
        }

        override fun onIdle() {
            playAnim("idle")
        }

        override fun onStart() {
            playAnim("start")
        }
    }

    private inner class YogaThread : ArenaTarget() {
        init {
            nodeId = 52
            isFixed = true
        }

        override fun createRenderer(): Script = this@GrandmaYoga
    }

    /**
     * Plays yoga/sit/pose_2 clips; each idle plays the idle clip and, with a 50% chance, the
     * fatality start, idle and end clips after it.
     */
    private inner class SitPose1 : PoseScript("sit", 2) {
        init {
            repeatChance = 0.5f
            minRepeats = 1
        }

        override fun beforeStart() {
            playAnim("end")
        }

        override fun onStart() {
            playAnim("start")
        }

        override fun onIdle() {
            playAnim("idle")
            if (KotlinRandom.nextFloat() < 0.5f) {
                playAnim("fatality/start")
                playAnim("fatality/idle")
                playAnim("fatality/end")
            }
        }
    }

    private inner class StandPose3 : SimplePose("stand", 3) {
        init {
            repeatChance = 0.9f
            minRepeats = 1
        }
    }

    /**
     * Plays yoga/sit/pose_1 clips.
     */
    private inner class SitPose2 : SimplePose("sit", 1) {
        init {
            repeatChance = 0.7f
            minRepeats = 1
        }
    }

    private inner class StandPose4 : SimplePose("stand", 4) {
        init {
            repeatChance = 0.9f
            minRepeats = 1
        }
    }

    /**
     * Not a PoseScript: it plays the shared yoga/lie/idle clip and sets its repeat values when it
     * starts.
     */
    private open inner class LiePose : RandomRepeatAnimation() {
        override fun onStart() {
            repeatChance = 0.5f
            minRepeats = 2
        }

        override fun onIdle() {
            playNamed("yoga/lie/idle")
        }
    }

    private inner class StandPose1 : PoseScript("stand", 1) {
        init {
            repeatChance = 0.2f
            minRepeats = 2
        }

        override fun beforeStart() {
            playAnim("end")
        }

        override fun onStart() {
            playAnim("start")
        }

        override fun onIdle() {
            // The idle clip follows the current direction, as idle_ plus the name DirectionUtils
            // gives for it.
            playAnim("idle_${DirectionUtils.nameOf(DirectionUtils.current())}")
        }
    }

    private inner class StandPose2 : SimplePose("stand", 2) {
        init {
            repeatChance = 0.8f
            minRepeats = 2
        }
    }

    companion object {
        private val POSES = arrayOf("stand", "sit", "lie")

        /**
         * From stand (index 0) the result is always sit, and from lie (the last index) it is
         * always sit; from sit it is stand or lie with equal chance. check throws
         * IllegalStateException for an unknown pose.
         */
        private fun nextPose(pose: String): String {
            val index = POSES.indexOf(pose)
            check(index != -1)

            val dir = if (KotlinRandom.nextFloat() < 0.5f) 1 else -1

            val i =
                when (index) {
                    0 -> 1
                    POSES.size - 1 -> -1
                    else -> dir
                }

            return POSES[(index + i) % POSES.size]
        }
    }
}
