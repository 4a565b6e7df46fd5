/*
 * Adds the village tree and two overlay actors, wind and objects, to the landscape and keeps their
 * storm animations in step with the weather. onInit builds all three actors, and the lateinit
 * fields need this before createPreloadTask loads them as one CompositeTask and before onAttach
 * places them. onAttach sets all three at actor-settings node 8, subscribes to context changes and
 * runs updateStorm at once. onDetach reverses this. updateStorm reads wind speed and season and
 * sets the tree's storm-track alpha, the wind overlay's direction and its looping animation. It
 * also records that animation in currentStormAnimation so a repeat call does not restart it.
 */
package village.tree

import app.arena.ArenaActor
import app.landscape2.LandscapePart
import time.units.DelegateFactory
import math.MathUtils
import rs.core.event.DeltaEvent
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import village.VillageArena
import village.VillageLandscape

class TreeWindController: LandscapePart() {
    lateinit var tree: TreeActor
    lateinit var treeWind: ArenaActor
    lateinit var treeObjects: ArenaActor


    override fun onInit() {

        tree = TreeActor(villageArena)

        treeWind = ArenaActor(villageArena).apply {
            name = "tree_wind"
            prefix = "grandpa"
            label = "grandpa"
            slotNames = arrayOf("tree_wind.skel")
            this.atlasName = "tree"
            poseAnimation = "storm_leaf"
            scale = 0.78124994f
            // Bounds are measured once, at creation.
            bounds.copyFrom(measureBounds())
            spine.stateData.setDefaultMix(0f)
            spine.isPlaying = true
            spine.useCulling = false
        }
        treeObjects = ArenaActor(villageArena).apply {
            name = "tree_objects"
            prefix = "grandpa"
            label = "grandpa"
            slotNames = arrayOf("tree_objects.skel")
            this.atlasName = "tree"
            scale = 0.78124994f
            bounds.copyFrom(measureBounds())
            spine.stateData.setDefaultMix(0f)
            spine.isPlaying = true
            spine.useCulling = false
        }
    }

    override fun createPreloadTask(): RsTask {
        val task = CompositeTask()
        val loadTree = tree.loadAsync()
        task.addOrNot(loadTree)
        val loadTree2 = treeWind.loadAsync { }
        task.addOrNot(loadTree2)
        val loadTree3 = treeObjects.loadAsync()
        task.addOrNot(loadTree3)
        return task
    }

    override fun onAttach() {
        getContainer().addChild(tree)
        getContainer().addChild(treeWind)
        getContainer().addChild(treeObjects)
        // values[0] holds X and values[1] holds Z; both overlays sit one unit lower in Z than the
        // tree.
        val position = villageArena.getActorSettings().getNode(8).position
        tree.worldPositionXZ = position
        treeWind.apply {
            isVisible = true
            worldX = position.values[0] - TreeActor.TREE_HEIGHT * treeWind.projectorScale
            worldY = 0f
            worldZ = position.values[1] - 1f
        }
        treeObjects.apply {
            isVisible = true
            worldX = position.values[0]
            worldY = 0f
            worldZ = position.values[1] - 1f
        }
        // A "winter" locale hides the swings, and the locale id also picks the tree's skin.
        tree.skin = getLocaleId()
        areSwingsVisible = getLocaleId() != "winter"
        landscape.context.onChange.add(::onSkyChange)
        // Applies the current weather now instead of waiting for the first change event.
        updateStorm()
    }

    override fun onDetach() {
        getContainer().removeChild(tree)
        getContainer().removeChild(treeWind)
        getContainer().removeChild(treeObjects)
        // Stops any storm animation; clearing currentStormAnimation lets updateStorm replay it
        // on the next attach.
        treeWind.clearTrack(0)
        treeObjects.clearTrack(0)
        currentStormAnimation = null
        landscape.context.onChange.remove(::onSkyChange)
    }

    override fun onDispose() {
        tree.spine.dispose()
        treeWind.spine.dispose()
        treeObjects.spine.dispose()
    }

    /**
     * Name of the looping wind animation now playing, or null when none is set.
     */
    private var currentStormAnimation: String? = null

    val windStrength: Float
        get() {
            val windSpeed = Math.abs(landscape.context.weather.current.windSpeed)
            // Grows with the square of wind speed and is clamped to 0..1, whatever the wind's
            // direction: at speed 7.5, 0.6125 × 56.25 / 137.8125 = 0.25, and at speed 15 or more
            // it reaches 1.
            val strength = Math.min(Math.max(0.6125f * (windSpeed * windSpeed) / 137.8125f, 0f), 1f)
            return strength
        }

    val villageArena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    /**
     * Any new owner calls updateStorm; while one is set, the tree reacts as if there were no wind.
     */
    var swingsOwner: ArenaActor? by DelegateFactory.observable<ArenaActor?>(null) { updateStorm() }

    /**
     * A hidden swing gets an empty attachment name.
     */
    var areSwingsVisible: Boolean by DelegateFactory.observable(true) { visible ->
        tree.spine.setAttachment("swing", if (visible) "swing" else "")
        tree.spine.setAttachment("swing2", if (visible) "swing1" else "")
    }



    private fun updateStorm() {
        val state = tree.spine.state
        val trackEntry = state.getCurrent(1)
        // Track 1 exists only after TreeActor.onLoaded, so earlier calls do nothing.
        if (trackEntry != null) {
            // While the swings are taken, the tree ignores the wind
            var windStrength = if (swingsOwner == null) this.windStrength else 0f
            val windDirection = Math.signum(landscape.context.weather.current.windSpeed)
            // Wind speed +7.5 gives direction 1 and strength 0.25, so alpha is −0.25; no wind
            // gives alpha 0.
            trackEntry.setAlpha(-windDirection * windStrength)
            // Zero wind counts as direction 2.
            this.treeWind.direction = if (windDirection > 0f) 1 else 2
            val idleAnimation = state.getCurrent(0)
            val season = landscape.context.seasonId
            // Winter below 0.2, and any season outside these three, get no animation; spring and
            // autumn loop a calm animation below 0.2 instead.
            val stormAnimation = when (season) {
                "winter" -> {
                    if (windStrength < 0.2f) {
                        null
                    } else {
                        when {
                            windStrength < 0.333f -> "winter_storm_snow"
                            windStrength < 0.666f -> "winter_storm_snow2"
                            else -> "winter_storm_snow3"
                        }
                    }
                }
                "spring" -> {
                    when {
                        windStrength < 0.2f -> "calm_spring"
                        windStrength < 0.333f -> "spring_storm_flower"
                        windStrength < 0.666f -> "spring_storm_flower2"
                        else -> "spring_storm_flower3"
                    }
                }
                "autumn" -> {
                    when {
                        windStrength < 0.2f -> "calm_autumn"
                        windStrength < 0.333f -> "autumn_storm_leaf"
                        windStrength < 0.666f -> "autumn_storm_leaf2"
                        else -> "autumn_storm_leaf3"
                    }
                }
                else -> null
            }
            // Stops the wind overlay and forgets the name, so the next storm starts afresh.
            if (stormAnimation == null) {
                this.treeWind.clearTrack(0);
                this.currentStormAnimation = null
                return;
            }
            // A repeat call keeps the running animation and its time scale, even if strength
            // changes within the same band.
            if (currentStormAnimation == stormAnimation) {
                // The storm animation is already playing, no need to change it
            } else {
                currentStormAnimation = stormAnimation
                val treeWindTrack = this.treeWind.playAnimation(stormAnimation, true)
                // Only the calm spring and autumn animations take the 1f branch; stronger winds
                // map strength through MathUtils.progress over 0.2..1 into 0.35 + 1.2 × that
                // value.
                val timeScale = if (windStrength < 0.2f){
                    1f
                } else  {
                    windStrength = MathUtils.progress(windStrength, 0.2f, 1f)
                    0.35f + 1.2f * windStrength
                }
                treeWindTrack.timeScale = timeScale
            }
        }
    }


    private fun onSkyChange(event: Any?) {
        // The event's contents are ignored; every change triggers a full recalculation.
        updateStorm()
    }

    /** Whether the tree's swing has been taken into use. */
    var swingActive = false

    /** The actor on the tree's swing, null while it is free. */
    var swingOwner: landscape.spine.SpineActor? = null

    companion object
}
