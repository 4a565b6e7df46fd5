package app.village.grandma

import actor.command.CommandGo
import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.grandma.PairIceSkatingScene
import app.grandma.PattyCakeScene
import app.grandma.PhotoActivity
import app.grandma.SnowAngelsScene
import app.grandma.SnowballPlayScene
import app.grandma.SwingBehavior
import app.village.human.GoTargetHumanCommand
import grandpa.GrandpaWanderScene
import random.RandomUtil
import time.Clock
import village.MilkBowl

/**
 * Grandma's life outside the house: she walks to a random spot of the arena's walk graph, stays
 * there a while and goes on, until the scene is cancelled; now and then she plays one of the tree's
 * scenes instead ([pickScene]).
 */
class GrandmaWanderScene : GrandmaScript("grandma_wander") {
    private var pauseFirst = false

    /** Makes her stand a while where she is before the first walk. */
    fun startTimers() {
        pauseFirst = true
    }

    override fun onStart() {
        super.onStart()
        if (pauseFirst) addDelay(nextPause())
        addStep()
    }

    private fun addStep() {
        // With her timers started (the milk run), she sets the cat's milk bowl out, and takes it in once it has stood out a while.
        val bowlMode = if (pauseFirst) pickMilkBowlServe(arena.milkBowl, Clock.now() - human.getLandscapeInfo().getTimestamp(TAKEOUT_KEY)) else null
        if (bowlMode != null) {
            if (bowlMode == "take_out") human.getLandscapeInfo().setGmtTimestamp(TAKEOUT_KEY) else pauseFirst = false
            add(MilkBowlServeScript(bowlMode))
            addCallback { addStep() }
            return
        }
        val pairScene = pickPairScene(season, RandomUtil.nextFloat(0f, 1f))
        if (pairScene != null && startPairScene(pairScene)) return
        val scene = pickScene(season, RandomUtil.nextFloat(0f, 1f))
        if (scene is GrandmaYoga) {
            // Yoga on her mat when nothing falls: she walks to the mat's spot first.
            scene.actor = human
            if (scene.isIdle()) {
                walkThenRun(human, checkNotNull(scene.target))
                return
            }
        } else if (scene != null) {
            add(scene)
            return
        }
        // Off the stage or hidden, she first comes out of the house, as the humans' walks do.
        if (arenaActor.stage == null || !arenaActor.isVisible) addHomeOutSpawn()
        val nodes = arenaActor.cameraTransform.nodeEntries.keys.toTypedArray()
        add(CommandGo(RandomUtil.pick(nodes)))
        addDelay(nextPause())
        addCallback { addStep() }
    }

    /**
     * The tree's pair scene [name] (snow angels, pair skating) for grandpa and her, when neither is in an activity
     * and grandpa only wanders: each walks to the scene's spot and there runs the scene's action, which joins the
     * two to the scene.
     */
    private fun startPairScene(name: String): Boolean {
        val grandpa = arena.grandpa
        val grandma = arena.grandma
        if (grandpa.hasActivity() || grandma.hasActivity() || grandpa.script !is GrandpaWanderScene) return false
        // The swing takes one pair at a time.
        if (name == SWING && arena.valueHolder.swingOwner != null) return false
        grandpa.goingActivity = name
        grandma.goingActivity = name
        if (name == SNOW_ANGELS) {
            val scene = SnowAngelsScene(grandpa, grandma)
            scene.randomizeDirection()
            walkThenRun(grandpa, scene.GrandpaAngelsTask())
            walkThenRun(grandma, scene.GrandmaAngelsTask())
        } else if (name == PATTY_CAKE) {
            val scene = PattyCakeScene(grandpa, grandma)
            scene.pickPlacement()
            walkThenRun(grandpa, scene.GrandpaTarget())
            walkThenRun(grandma, scene.GrandmaTarget())
        } else if (name == SWING) {
            val scene = SwingBehavior(grandpa, grandma)
            walkThenRun(grandpa, scene.GrandpaSwingTask())
            walkThenRun(grandma, scene.GoSwingTask())
        } else if (name == PHOTO) {
            val scene = PhotoActivity(grandpa, grandma)
            scene.rollPoseState()
            walkThenRun(grandpa, scene.GrandpaPhotoAction())
            walkThenRun(grandma, scene.GrandmaPhotoAction())
        } else if (name == SNOWBALLS) {
            val scene = SnowballPlayScene(grandpa, grandma)
            scene.randomize()
            walkThenRun(grandpa, scene.GrandpaSnowballThrow(), enters = true)
            walkThenRun(grandma, scene.GrandmaSnowballThrow(), enters = true)
        } else {
            val scene = PairIceSkatingScene(grandpa, grandma)
            walkThenRun(grandpa, scene.GrandpaSkatingAction(), enters = true)
            walkThenRun(grandma, scene.GrandmaSkatingAction(), enters = true)
        }
        return true
    }

    /**
     * Walks [actor] to [task]'s spot, then runs the task's scene as the actor's script; with [enters] (the pair skating's
     * and snowball fight's actions, which do not enter it themselves) the actor, arrived, is in the scene's activity.
     */
    private fun walkThenRun(actor: ArenaActor, task: ArenaTarget, enters: Boolean = false) {
        val spot = ArenaTarget(task.getNodeId()).apply {
            setPinned(true)
            setDirection2(task.getDirection2())
            xOffset = task.xOffset
            zOffset = task.zOffset
        }
        actor.runScript(GoTargetHumanCommand(spot)) {
            if (it.isCancelled || actor.isDisposed) return@runScript
            if (enters) actor.enterGoingActivity()
            actor.runScript(checkNotNull(task.getRenderer()))
        }
    }

    private fun nextPause(): Long = RandomUtil.nextInt(5_000, 20_000).toLong()

    companion object {
        /** Share of her walks in winter that become the snow-angel scene with grandpa. */
        const val SNOW_ANGELS_CHANCE = 0.1f

        const val SNOW_ANGELS = "snow_angels"

        /** Share of her walks in winter that become pair skating with grandpa (after the snow angels' share). */
        const val PAIR_SKATING_CHANCE = 0.1f

        const val PAIR_SKATING = "pair_ice_skating"

        /** Share of her walks out of winter that become grandpa's photo session of her. */
        const val PHOTO_CHANCE = 0.05f

        const val PHOTO = "photo"

        /** Share of her walks, in any season, that become the patty-cake game with grandpa (after the other pair scenes' shares). */
        const val PATTY_CAKE_CHANCE = 0.1f

        const val PATTY_CAKE = "patty_cake"

        /** Share of her walks, in any season, that take grandpa and her to the tree's swing (after patty cake's share). */
        const val SWING_CHANCE = 0.05f

        const val SWING = "swings"

        /** Minutes the milk bowl stands out before she takes it in. */
        const val MILK_BOWL_MINUTES = 15

        private const val TAKEOUT_KEY = "milk_bowl_takeout_timestamp"

        /**
         * The pair scene she starts instead of her next walk, null for none: in winter, on [roll] (0..1), snow angels
         * under [SNOW_ANGELS_CHANCE], then pair skating under the next [PAIR_SKATING_CHANCE] and the snowball fight under the next [SNOWBALLS_CHANCE]; out of winter the photo
         * session under [PHOTO_CHANCE]; then, in any season, the patty-cake game under the next [PATTY_CAKE_CHANCE] and the swing under the next [SWING_CHANCE].
         */
        fun pickPairScene(season: String?, roll: Float): String? = when {
            season != "winter" -> if (roll < PHOTO_CHANCE) PHOTO else pickAnySeasonPair(roll - PHOTO_CHANCE)
            roll < SNOW_ANGELS_CHANCE -> SNOW_ANGELS
            roll < SNOW_ANGELS_CHANCE + PAIR_SKATING_CHANCE -> PAIR_SKATING
            roll < SNOW_ANGELS_CHANCE + PAIR_SKATING_CHANCE + SNOWBALLS_CHANCE -> SNOWBALLS
            else -> pickAnySeasonPair(roll - SNOW_ANGELS_CHANCE - PAIR_SKATING_CHANCE - SNOWBALLS_CHANCE)
        }

        /** The pair scenes of any season on [roll] past the season's own shares: patty cake, then the swing. */
        private fun pickAnySeasonPair(roll: Float): String? = when {
            roll < PATTY_CAKE_CHANCE -> PATTY_CAKE
            roll < PATTY_CAKE_CHANCE + SWING_CHANCE -> SWING
            else -> null
        }

        /** The milk-bowl serve to play: "take_out" when the bowl is in, "take_in" once it has stood out [MILK_BOWL_MINUTES]; null while served or to wait. */
        fun pickMilkBowlServe(bowl: MilkBowl, outForMs: Long): String? = when {
            bowl.isFlagged -> null
            !bowl.isVisible -> "take_out"
            outForMs >= MILK_BOWL_MINUTES * 60_000L -> "take_in"
            else -> null
        }

        /** Share of her walks in winter that end in ice skating. */
        const val SKATING_CHANCE = 0.2f

        /** Share of her walks out of winter that become yoga (when nothing falls, [GrandmaYoga.isIdle]). */
        const val YOGA_CHANCE = 0.1f

        /**
         * The tree's scene she plays instead of her next walk, null to walk: on [roll] (0..1), skating in winter under
         * [SKATING_CHANCE], then her ski run under the next [SKI_CHANCE]; yoga out of winter under [YOGA_CHANCE].
         */
        fun pickScene(season: String?, roll: Float): ScriptArenaActor? = when {
            season != "winter" -> if (roll < YOGA_CHANCE) GrandmaYoga() else null
            roll < SKATING_CHANCE -> IceSkatingScript()
            roll < SKATING_CHANCE + SKI_CHANCE -> GrandmaSkiScene()
            else -> null
        }

        /** Share of her walks in winter that become her ski run (after the skating's share). */
        const val SKI_CHANCE = 0.1f

        /** Share of her walks in winter that become the snowball fight with grandpa (after pair skating's share). */
        const val SNOWBALLS_CHANCE = 0.1f

        const val SNOWBALLS = "play_snowballs"
    }
}
