package start

import android.content.Intent
import app.village.grandma.GrandmaYoga
import grandpa.CoffeeScene2
import grandpa.GrandpaAppleTree
import grandpa.GrandpaDuckSwimming
import grandpa.GrandpaFishingScene
import grandpa.GrandpaFootballScript
import grandpa.GrandpaKiteScene
import grandpa.GrandpaMushrooms
import grandpa.GrandpaRareScene
import grandpa.GrandpaWanderScene
import grandpa.GrandpaSkiScript
import grandpa.GrandpaSwimmingScene
import grandpa.GrandpaWinterFishing
import grandpa.GrandpaWorkoutScene
import grandpa.MowScene
import grandpa.SledRideScript
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.MainActivity

/** The village on a summer noon in Moscow: the UFO's abduction of grandpa runs to its end, as do the horse's cart ride and the storks' visits, and his wander steps on; grandpa's rare scene may be his mowing, football, workout, fishing or swimming, and each starts, as does his coffee break and grandma's yoga, and her walk to a spot behind her gets there; the sled pair's ride may not; his duck swim reaches the pond; the cat's short walk from standing ends; his apple tree is offered while no one shakes it, and his kite, whose string unrolls and which he rolls up after his runs; his mushroom walk starts, and its first step walks him from where he stood; a scene whose part takes him into the house ends, and he comes out */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class SummerVillageTest {
    @Test
    fun grandpasSummerDayScenesAreChosenAndStart() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("date", "2026-07-10").putExtra("time", "12:00")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val win = device.mainWindow(activity, 60)
        val logs = { ShadowLog.getLogs().map { it.msg } }
        val started = { id: String -> logs().any { it.startsWith("Scene start: $id") } }
        device.run(90) { started("grandpa_wander") }
        val grandpa = (win.glView.landscape as village.VillageLandscape).arena2.grandpa
        // The UFO's abduction of grandpa (its roll aside), from his wander: the pair joins the nested scenario, and both
        // parts run to their ends.
        val arena = (win.glView.landscape as village.VillageLandscape).arena2
        device.run(60) { grandpa.script is grandpa.GrandpaWanderScene && grandpa.isSpawned }
        arena.ufo.activity = "ufoGrandpaAbduction"
        // On a wander of his own with no pause queued, as his idle wander starts it, so no pair scene of grandma's takes him first.
        val abducting = GrandpaWanderScene()
        grandpa.runScript(abducting)
        abducting.startAbduction()
        val finished = { id: String -> logs().any { it.startsWith("Scene finish: $id") && !it.endsWith("(cancelled)") } }
        device.run(240) { finished("abduction") && finished("ufo_abduction") }
        assertTrue(finished("abduction") && finished("ufo_abduction"))
        // A wander started afresh, as his finished scenes leave him, stands and then pauses for its next step (started
        // again should a roll of his own or grandma's pair scene take him elsewhere first).
        var paused = false
        var lastWander: GrandpaWanderScene? = null
        for (attempt in 1..3) {
            device.run(60) { grandpa.script is grandpa.GrandpaWanderScene && !grandpa.hasActivity() && grandpa.stage != null }
            val wander = GrandpaWanderScene()
            lastWander = wander
            grandpa.runScript(wander)
            device.run(10) { wander.commandProcessor.getCurrent() is app.command.DelayAction }
            paused = wander.commandProcessor.getCurrent() is app.command.DelayAction
            if (paused) break
        }
        assertTrue(paused)
        // After its pause the summer wander steps on: to a scene of his, a route or an outdoor scene, or its end.
        val stepping = lastWander!!
        val steppedOn = { grandpa.script !== stepping || stepping.isFinished() ||
            stepping.commandProcessor.getCurrent().let { it is app.command.ActorTaskWrapper || it is app.command.ScriptCommand } }
        device.run(45) { steppedOn() }
        assertTrue(steppedOn())
        // The horse's cart ride walks the cart across the view at the horse's pace and ends once it is out of view, grandpa
        // free again; the horse grazes on (its head lifts). The father stork's visit to the chicks leaves the nest its
        // life, so the mother's visit after it runs to its end too.
        val finishedSince = { mark: Int, id: String -> logs().drop(mark).any { it == "Scene finish: $id" } }
        val horse = arena.horse
        device.run(60) { horse.script is app.horse.HorseScript && !grandpa.hasActivity() && !grandpa.isLocked.value }
        // This ride, not one the horse's own roll may have started first; grandpa's seat on it is his single animation.
        val ride = app.horse.HorseCartScene()
        (horse.script as app.horse.HorseScript).add(ride)
        var seat: script.Script? = null
        device.run(120) { (grandpa.script as? grandpa.GrandpaSingleAnimation)?.let { if (ride.isStarted && !ride.isFinished()) seat = it }; ride.isFinished() }
        assertTrue(ride.isFinished() && seat != null)
        device.run(5)
        assertTrue(grandpa.script !== seat)
        (horse.script as app.horse.HorseScript).add(app.horse.HorseGraze())
        device.run(60) { horse.trackAt(0)?.animationName?.startsWith("graze/walk") == true }
        assertTrue(horse.trackAt(0)?.animationName?.startsWith("graze/walk") == true)
        // The storks: the father's visit, then the mother's.
        val storks = arena.soundEffects
        device.run(60) { storks.nest.script != null && storks.father.script == null && storks.mother.script == null }
        val mark = logs().size
        storks.father.runScriptLoaded(stork.StorkArrival(storks))
        device.run(60) { finishedSince(mark, "Stork (father)") }
        assertTrue(finishedSince(mark, "Stork (father)"))
        assertTrue(storks.nest.script is stork.NestIdleLife && storks.nest.isVisible)
        storks.mother.runScriptLoaded(stork.MotherStork(storks))
        device.run(60) { finishedSince(mark, "Stork (mother)") }
        assertTrue(finishedSince(mark, "Stork (mother)"))
        // A summer day: mowing, football and the workout are among the rare scene's choices.
        val choices = GrandpaRareScene().also { it.actor = grandpa }.candidates()
        assertTrue(choices.any { it is MowScene } && choices.any { it is GrandpaFootballScript } && choices.any { it is GrandpaWorkoutScene })
        // Out of winter he may go fishing; on a summer day swimming, plain or with his duck.
        assertTrue(choices.any { it is GrandpaFishingScene } && choices.any { it is GrandpaSwimmingScene } && choices.any { it is GrandpaDuckSwimming })
        // Grandpa has no set walk speed: his mowing walks him to the grass at his stride's pace.
        grandpa.runScript(MowScene())
        device.run(90) { grandpa.trackAt(0)?.animationName?.startsWith("walk") == true }
        assertTrue(grandpa.getCurrentAnimationSpeed() > 0f)
        for ((scene, id) in listOf(MowScene() to "grandpa_mow", GrandpaFootballScript() to "grandpa_football", GrandpaWorkoutScene(0) to "grandpa_workout", CoffeeScene2() to "grandpa_coffee",
            GrandpaFishingScene() to "grandpa_fishing", GrandpaSwimmingScene() to "grandpa_swimming", GrandpaDuckSwimming() to "grandpa_duck_swimming")) {
            grandpa.runScript(scene)
            device.run(60) { started(id) }
            assertTrue(id, started(id))
        }
        // His duck swim, the last of them, takes him to the pond on his duck gait's clip, and he swims.
        device.run(60) { grandpa.trackAt(0)?.animationName == "duck/swimming" }
        assertTrue(grandpa.trackAt(0)?.animationName == "duck/swimming")
        // A walk from standing that is shorter than the cat's start, with its stop, ends there.
        for (dx in listOf(-20f, 20f)) {
            val go = actor.command.CommandGo(geometry.Point2(arena.cat.worldPositionXZ.x + dx, arena.cat.worldPositionXZ.y)).also { it.setWithStop(true) }
            arena.cat.runScript(go)
            device.run(15) { go.isFinished() }
            assertTrue(go.isFinished())
        }
        // Grandpa's skiing and winter fishing are for winter only.
        assertFalse(GrandpaSkiScript().also { it.actor = grandpa }.isAvailable() || GrandpaWinterFishing().also { it.actor = grandpa }.isIdle())
        assertFalse(SledRideScript(map.VillageLevel.Id.ROAD, 2).also { it.actor = grandpa }.canStart())
        // Grandma's yoga fits a dry summer day, and starts.
        val grandma = (win.glView.landscape as village.VillageLandscape).arena2.grandma
        val yoga = GrandmaYoga().also { it.actor = grandma }
        assertTrue(yoga.isIdle())
        grandma.runScript(yoga)
        device.run(60) { started("grandma_yoga") }
        assertTrue(started("grandma_yoga"))
        // Her walk with its stop to a spot behind her turns her there first, and she ends at the spot.
        val behind = grandma.worldX - util.DirectionUtils.sign(grandma.direction) * 300f
        val back = actor.command.CommandGo(geometry.Point2(behind, grandma.worldZ)).also { it.setWithStop(true) }
        grandma.runScript(back)
        device.run(60) { back.isFinished() }
        assertTrue("grandma at ${grandma.worldX}, spot $behind", back.isFinished() && kotlin.math.abs(grandma.worldX - behind) < 100f)
        // The apple tree is offered while no one shakes it, not while he does.
        assertTrue(choices.any { it is GrandpaAppleTree })
        grandpa.runScript(GrandpaAppleTree())
        device.run(60) { started("grandpa_apple_tree") }
        assertTrue(started("grandpa_apple_tree"))
        assertFalse(GrandpaRareScene().also { it.actor = grandpa }.candidates().any { it is GrandpaAppleTree })
        // By day he may fly his kite from where he stands.
        assertTrue(choices.any { it is GrandpaKiteScene })
        val kite = GrandpaKiteScene().also { it.setFlag(1) }
        grandpa.runScript(kite)
        device.run(60) { started("grandpa_kite") }
        assertTrue(started("grandpa_kite"))
        // Its string unrolls on rope bodies made from the string's points.
        device.run(30) { kite.commandProcessor.getCurrent() is GrandpaKiteScene.UnrollBehavior }
        assertTrue(kite.commandProcessor.getCurrent() is GrandpaKiteScene.UnrollBehavior)
        // He runs with it to one spot and back to another until his time is up, then rolls it up (flown again should
        // grandma's pair scene or a roll of his own take him first).
        var rolled = false
        for (attempt in 1..3) {
            val flight = if (attempt == 1) kite else GrandpaKiteScene().also { it.setFlag(1); grandpa.runScript(it) }
            device.run(90) { flight.isFinished() || flight.commandProcessor.getCurrent() is GrandpaKiteScene.RollUpBehavior }
            rolled = flight.commandProcessor.getCurrent() is GrandpaKiteScene.RollUpBehavior
            if (rolled) break
        }
        assertTrue(rolled)
        // On a summer day his rare scene may be his mushroom walk, and it starts.
        assertTrue(choices.any { it is GrandpaMushrooms })
        grandpa.runScript(GrandpaMushrooms())
        device.run(60) { started("grandpa_mushrooms") }
        assertTrue(started("grandpa_mushrooms"))
        // Once his first step is planned, he walks to a spot he picked: his place on the ground (x and depth together,
        // whichever way the dice turn the step) leaves where he stood.
        val stepsFrom = logs().size
        device.run(60) { logs().drop(stepsFrom).any { it.startsWith("addStepGo") } }
        val from = grandpa.worldPositionXZ.copy()
        val moved = { kotlin.math.hypot(grandpa.worldPositionXZ.x - from.x, grandpa.worldPositionXZ.y - from.y) > 20f }
        device.run(30) { moved() }
        assertTrue("grandpa at ${grandpa.worldPositionXZ}, from $from", moved())
        // A scene whose part ends with him gone into the house (his rare scene's walk home) ends then too, though off
        // the stage no script of his ticks, and he comes out for his wander.
        grandpa.runScript(IntoTheHouseScene())
        device.run(15) { grandpa.script is GrandpaWanderScene && grandpa.stage != null }
        assertTrue("grandpa's script ${grandpa.script}", grandpa.script is GrandpaWanderScene && grandpa.stage != null)
    }

}

/** A scene whose one part takes grandpa into the house, as the parts of his rare scene end. */
private class IntoTheHouseScene : grandpa.ActorSceneBase("into_the_house") {
    override fun buildSequence() {
        // Out on the stage, as his walks leave him (an idle actor's scene ends with any part).
        arenaActor.activate()
        addGoThenRun(GoInPart().also { it.actor = arenaActor })
        add(app.arena.EndAction())
    }
}

private class GoInPart : grandpa.ActorSceneBase("go_in") {
    override fun buildSequence() {
        removeHuman()
        add(app.arena.EndAction())
    }
}
