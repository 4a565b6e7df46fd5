/*
 * Drives one stork that flies across the arena and is then removed. When built as a baby it
 * dresses the skeleton in a composite skin: a white diaper plus a baby skin that is a pig 10% of
 * the time and otherwise an even boy/girl pick. It then keeps crying while it flies. onInit sets
 * the skin, places the actor off-screen at a random depth and queues a fly loop followed by
 * GoneCommand. onTick paces the cries, and onDispose detaches and destroys the composite.
 */
package stork

import actor.command.GoneCommand
import app.ids.RandomPicker
import rs.lib.mp.spine.CppSpineCompositeSkin
import time.units.AnimationNames
import village.VillageArena
import kotlin.random.Random

class FatherStork(private val baby: Boolean) : StorkBase() {
    val arena
        get() = actorModel as VillageArena
    private var isPig = false
    /**
     * Composite skin owned by this script; replaceSkin destroys the old one before swapping and
     * does nothing when given the same instance, so a skin in use is never destroyed by a repeat
     * call.
     */
    private var skin: CppSpineCompositeSkin? = null
    private fun replaceSkin(newSkin: CppSpineCompositeSkin?) {
        if (skin == newSkin) return
        skin?.destroy()
        skin = newSkin
    }

    override fun onDispose() {
        check(!stork.spine.isDisposed)
        val skeleton = stork.spine.skeleton
        // The skeleton drops the composite before replaceSkin destroys it.
        skeleton.setSkin("")
        replaceSkin(null)
    }

    private var nextSoundTime = 0L

    override fun onInit() {
        val n = actor as StorkActor
        n.name = "father"
        n.activate()

        val skeleton = n.spine.skeleton
        if (baby) {
            isPig = Random.nextFloat() < 0.1f
            val skin = CppSpineCompositeSkin("current")
            val diaper = skeleton.findSkin("diaper/white")
            checkNotNull(diaper)
            skin.addSkin(diaper)

            // A pig skips the picker; otherwise boy and girl each get weight 0.5.
            var skinName = if (isPig) "baby/pig" else RandomPicker(
                arrayOf(
                    0.5f to "baby/boy",
                    0.5f to "baby/girl"
                )
            ).pick()

            val babySkin = skeleton.findSkin(skinName)

            checkNotNull(babySkin)

            skin.addSkin(babySkin)

            check(!arenaActor.spine.isDisposed)

            skeleton.setSkin(skin)

            replaceSkin(skin)
        }

        // Picks one of the two facing directions at random.
        n.direction = if (Random.nextBoolean()) 1 else 2

        // Depth lands between the level view size minus 400 and the size itself.
        n.worldZ = n.getLevelViewInfo().size - Random.nextFloat() * 400

        n.worldX = n.getOffViewportWorldX()
        n.worldY = -450f
        add(FlyLoopAnim())
        add(GoneCommand())
    }

    override fun onTick(time: Long) {
        if (baby && elapsedTime > nextSoundTime) {
            // r runs 1..5, so a pig plays pig1.ogg to pig5.ogg; other babies use index 1..9.
            val r = Random.nextInt(5) + 1
            if (isPig) {
                stateMachine.playSound("pig$r.ogg", volume = 2f)
            } else {
                stateMachine.playSound("core/baby-" + AnimationNames.formatIndex(Random.nextInt(1, 10)), volume = 0.4f)
            }
            // The next cry is 500 to 1999 ms later.
            nextSoundTime = elapsedTime + Random.nextLong(500, 2000)
        }
    }
}
