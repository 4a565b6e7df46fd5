/*
 * Builds the village's tree actor, sets its skeleton, atlas and scale when it is created, and
 * readies its animation state once loading ends. onLoaded adds "snd" events to the kick and shake
 * animations and tints the shadow slot. It then loops "idle" on track 0 and "idle_storm" on track
 * 1 at zero alpha, so the storm layer stays hidden until something raises that track's alpha.
 */
package village.tree

import app.arena.ArenaActor
import app.arena.BaseArena
import util.Bounds
import village.VillageArena

class TreeActor(arena: BaseArena): ArenaActor(arena) {
    init {
        name = "tree"
        poseAnimation = "idle"
        prefix = "grandpa"
        label = "grandpa"
        slotNames = arrayOf("tree.skel")
        atlasName = "tree"
        isInteractive = false
        scale = 0.78124994f
    }

    override fun onLoaded() {
        // Each mega2 point sits one step before a matching mega point (69/70, 79/80 … 116/117).
        val sd = spine.stateData
        sd.addEvent("kick_tree", 57, "snd")
        sd.addEvent("shake_apple_tree", 63, "snd")
        sd.addEvent("shake_apple_tree_mega", 70, "snd")
        sd.addEvent("shake_apple_tree_mega", 80, "snd")
        sd.addEvent("shake_apple_tree_mega", 90, "snd")
        sd.addEvent("shake_apple_tree_mega", 100, "snd")
        sd.addEvent("shake_apple_tree_mega", 112, "snd")
        sd.addEvent("shake_apple_tree_mega", 117, "snd")
        sd.addEvent("shake_apple_tree_mega2", 69, "snd")
        sd.addEvent("shake_apple_tree_mega2", 79, "snd")
        sd.addEvent("shake_apple_tree_mega2", 89, "snd")
        sd.addEvent("shake_apple_tree_mega2", 99, "snd")
        sd.addEvent("shake_apple_tree_mega2", 111, "snd")
        sd.addEvent("shake_apple_tree_mega2", 116, "snd")
        spine.stateData.setDefaultMix(0.25f)
        spine.isPlaying = true
        spine.skeleton.setToSetupPose()
        // The cast throws unless the actor was built on a VillageArena.
        spine.setSlotColor4("tree_shadow", (arena as VillageArena).backdropColor)
        spine.state.setAnimation(0, "idle", true)
        spine.state.setAnimation(1, "idle_storm", true).setAlpha(0f)
        // Updating by zero time applies both new tracks to the skeleton before the tree is first
        // shown.
        spine.update(0f)
        isVisible = true
    }

    companion object {
        /**
         * TreeWindController moves the wind overlay left by this value times its projector scale.
         */
        val TREE_HEIGHT: Float = 59f
        val DEFAULT_POSITION: Bounds = Bounds(-700f , -400f)

        /** Where the tree stands, the key of its place in the scene's layout. */
        val key: Bounds get() = DEFAULT_POSITION
    }
}
