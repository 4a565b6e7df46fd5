package start

import android.content.Intent
import app.village.grandma.GrandmaSkiScene
import grandpa.GrandpaDuckSwimming
import grandpa.GrandpaFishingScene
import grandpa.GrandpaGrandmaSledSequence
import grandpa.GrandpaRareScene
import grandpa.GrandpaSkiScript
import grandpa.GrandpaSunbathe
import grandpa.GrandpaSwimmingScene
import grandpa.GrandpaWinterFishing
import grandpa.SledRideScript
import grandpa.SnowmanScene
import org.junit.Assert.assertEquals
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

/** Run from the launcher with a date, as a link or notification names one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class VillageTest {
    /**
     * Shown on a winter date in Moscow, the village is in winter (its winter art) and its weather is the shown
     * moment's (the server's frost, clear sky and wind), its pond draws with that wind, its characters load
     * (placeholder skeletons) and their scenes start; grandpa's sunbathing does not, his sled ride may; grandma's milk serve
     * runs through, and her ski run starts; Santa's and Moroz's arrivals and the pair's snow angels run to their ends; the cat walks
     * to a spot it is sent to (moving on its steps, on its walk gait's cycle clip), and from a spot above the road up to the tree's level;
     * a cat fight, afresh after one that ended, sends the second cat to its spot before it is in the fight; the pair's sled rides, each sliding grandpa
     * out of view, run to their end.
     */
    @Test
    fun theVillageFollowsTheShownMomentOnAWinterDate() {
        val device = Device(RuntimeEnvironment.getApplication(), 55.75 to 37.62)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("date", "2026-01-15")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val win = device.mainWindow(activity, 60)
        val logs = { ShadowLog.getLogs().map { it.msg } }
        val started = { id: String -> logs().any { it.startsWith("Scene start: $id") } }
        device.run(90) { started("snowman_life") && started("grandpa_wander") }

        val context = win.glView.landscape.context
        assertEquals(java.time.Month.JANUARY, java.time.Instant.ofEpochMilli(context.moment.localTime).atZone(java.time.ZoneOffset.UTC).month)
        assertEquals("winter", context.seasonId)
        // Its art is the season's: the winter sprite tree, in the landscape and in its foreground.
        val trees = listOf("season", "foreground").map { n -> (Device.find(win.glView.landscape) { it.name == n } as rs.lib.mp.pixi.DisplayObjectContainer).children.single().name }
        assertEquals(listOf("winter", "winter"), trees)
        assertEquals(-8f, context.weather.current.temperature)
        assertEquals(2f, context.weather.current.windSpeed)
        assertTrue(context.weather.isClear())
        assertFalse(logs().any { it == "NaN alpha" })
        assertTrue(started("snowman_life") && started("grandpa_wander"))
        // The tree's summer scene does not start in the frost.
        val grandpa = (win.glView.landscape as village.VillageLandscape).arena2.grandpa
        assertTrue(grandpa.isLoaded)
        assertFalse(GrandpaSunbathe().also { it.actor = grandpa }.canStart())
        // Nor do his fishing and swimming: the rare scene does not offer them in winter.
        assertFalse(GrandpaRareScene().also { it.actor = grandpa }.candidates().any { it is GrandpaFishingScene || it is GrandpaSwimmingScene || it is GrandpaDuckSwimming })
        // His sled ride (the winter activities' sledding) may start: it is winter.
        assertTrue(SledRideScript(app.walk.LevelLookup.AreaType.ROAD, 0).also { it.actor = grandpa }.canStart())
        // Grandma's milk serve waits for the house door to be free, serves the bowl and ends as she exits (after the pair's
        // sled rides, should grandpa's winter roll take her to them first: she serves on her fresh timers after them).
        val finished = { id: String -> logs().any { it.startsWith("Scene finish: $id") && !it.endsWith("(cancelled)") } }
        device.run(240) { finished("grandma_milk_bowl_serve") }
        assertTrue(finished("grandma_milk_bowl_serve"))
        // Grandma's ski run (one of her winter walks' scenes) starts.
        (win.glView.landscape as village.VillageLandscape).arena2.grandma.runScript(GrandmaSkiScene())
        device.run(60) { started("grandma_ski") }
        assertTrue(started("grandma_ski"))
        // The dog on the road comes to grandpa for his sausage in winter, its mouth empty, while he plays a scene of
        // his own (the tree's WinterActivityScene task, which starts the two's DogEatsSausageScene); it starts.
        val none = village.dog.DogActor.MouthItem.NONE
        assertTrue(village.dog.DogScript.comesForSausage("winter", true, true, none, 0f))
        assertFalse(village.dog.DogScript.comesForSausage("summer", true, true, none, 0f) || village.dog.DogScript.comesForSausage("winter", false, true, none, 0f))
        val arena = (win.glView.landscape as village.VillageLandscape).arena2
        grandpa.runScript(SnowmanScene())
        device.run(30) { grandpa.getCurrentScript() is grandpa.GrandpaScene2 }
        arena.dog.levelId = app.walk.LevelLookup.AreaType.ROAD
        arena.dog.runScript(village.WinterActivityScene.SausageTask(app.grandma.DogEatsSausageScene(grandpa, arena.dog), 0, village.WinterActivityScene(arena), "sosiska"))
        device.run(30) { started("sausage") }
        assertTrue(started("sausage"))
        // His skiing, one of his winter activities, is the tree's GrandpaSkiScript by day in winter (its own rule); it starts.
        assertTrue(GrandpaSkiScript().also { it.actor = grandpa }.isAvailable())
        arena.getWinterActivities().startSkiing()
        device.run(30) { started("grandpa_ski") }
        assertTrue(started("grandpa_ski"))
        // His winter fishing is among his wander's scenes in winter (its own rule: the winter context); it starts.
        assertTrue(GrandpaWinterFishing().also { it.actor = grandpa }.isIdle())
        grandpa.runScript(GrandpaWinterFishing())
        device.run(30) { started("grandpa_winter_fishing") }
        assertTrue(started("grandpa_winter_fishing"))
        // The winter visitors' arrivals: Santa's fly-through and Moroz's ride reset them as they start, and each
        // still runs on to its end, out of view.
        arena.santa.loadAsync { arena.santa.performArrival() }
        arena.moroz.loadAsync { arena.moroz.performArrival() }
        device.run(90) { finished("santa_fly_through") && finished("moroz_ride_through") }
        assertTrue(finished("santa_fly_through") && finished("moroz_ride_through"))
        // The pair's snow angels, once both are on the spot: each side ends its part and walks off, and both scripts finish.
        val angels = app.grandma.SnowAngelsScene(grandpa, arena.grandma)
        grandpa.goingActivity = angels.animName
        arena.grandma.goingActivity = angels.animName
        grandpa.runScript(checkNotNull(angels.GrandpaAngelsTask().getRenderer()))
        arena.grandma.runScript(checkNotNull(angels.GrandmaAngelsTask().getRenderer()))
        device.run(90) { finished("grandpa-snow-angels") && finished("grandma-snow-angels") }
        assertTrue(finished("grandpa-snow-angels") && finished("grandma-snow-angels"))
        // The cat walks to a spot it is sent to on its level (its walk is not taken as ended as it starts), and there
        // turns the way the spot leads on (a turn, not a level change). The spot is at the depth the cat stands at,
        // wherever its wander left it (by the pond, a walk to its level's line would be a diagonal one), once it has no activity
        // on (a fight that ended may leave its id, finished).
        val cat = arena.cat
        device.run(60) { cat.isVisible && cat.levelId != app.arena.ArenaLevel.LevelId.UNDEFINED_ID && cat.script !is animal.GoTargetScript && (cat.activity == null || cat.isActivityFinished) }
        val x = cat.worldX + 200f * util.DirectionUtils.sign(cat.direction)
        val back = util.DirectionUtils.opposite(cat.direction)
        val go = animal.GoTargetScript(app.arena.ArenaTarget(x, cat.levelId).apply { z = cat.worldZ; setRanges(arrayOf(app.arena.ArenaTarget.DirectionLimit(back))) })
        cat.runScript(go)
        // It walks there on its steps, its gait's cycle clip playing: it is on its way before its walk ends.
        val from = cat.worldX
        device.run(60) { kotlin.math.abs(cat.worldX - from) in 1f..150f }
        assertFalse(go.isFinished())
        assertEquals("walk/default", cat.trackAt(0)?.animationName)
        device.run(60) { go.isFinished() }
        assertEquals(x, cat.worldX, 100f)
        assertEquals(back, cat.direction)
        // Put on a spot above the road whose way leads up, the cat climbs to the tree's level by its level's clip.
        val above = app.arena.ArenaTarget(0f, app.walk.LevelLookup.AreaType.ABOVE_ROAD).apply { setRanges(arrayOf(app.arena.ArenaTarget.DirectionLimit(3))) }
        cat.runScript(animal.GoTargetScript(above).apply { skipCheck = true })
        device.run(30) { cat.levelId == app.walk.LevelLookup.AreaType.TREE }
        assertEquals(app.walk.LevelLookup.AreaType.TREE, cat.levelId)
        // A fight whose second cat still holds the fight of one left unfinished (its first cat taken off mid-fight) sends it
        // to its spot anew: it is in the fight only once there, so the duel never takes its walk for its part.
        // Once no fight of the cat's own wander is on (the fight checked below is the one started here); one that ended with its
        // first cat leaving by the exit leaves the cat's fight finished, and the new one starts it afresh.
        device.run(60) { cat.script is app.cat.CatWanderScript && cat.isVisible && (cat.activity == null || cat.isActivityFinished) }
        cat.activity = "cat_fight"
        cat.finishActivity()
        arena.cat2.goingActivity = "cat_fight"
        arena.cat2.enterGoingActivity()
        (cat.script as app.cat.CatWanderScript).startSitDown()
        // The fight starts once the wander's current step ends (a gift the visitors dropped may hold it a while); whichever
        // fight starts first, the cat's own or this one, sends the second cat to its spot.
        device.run(180) { cat.isActivityActive("cat_fight") }
        assertEquals("cat_fight", arena.cat2.goingActivity)
        assertEquals(null, arena.cat2.activity)
        // The pair's sled rides (his winter sledding while grandma is free): she rides along on each of his rides, which
        // slide him out of view, until their turns are done (run again should the horse's own sleigh ride take him off
        // first). They start while no one passes the house door: a passage cut short would leave the door taken.
        var rode = false
        for (attempt in 1..3) {
            device.run(30) { arena.sceneNodes.isOpen() }
            val rides = GrandpaGrandmaSledSequence()
            grandpa.runScript(rides)
            device.run(180) { rides.isFinished() }
            rode = rides.isFinished() && !rides.isCancelled
            if (rode) break
        }
        assertTrue(rode)
    }
}
