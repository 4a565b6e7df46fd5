/*
 * Script run on a gift actor. It shows the gift, marks it as dropping, queues its asset load and
 * then the gift_moroz animation with a snow sound. A callback runs onDropFinished last. That
 * callback marks the gift as waiting and registers it with the arena's gift manager. It moves the
 * gift to the above-road level at an offset x and the deepest slot of that level. It then starts
 * the idle animation and finishes the script.
 */
package app.village.moroz

import projection.Projector
import geometry.Point2
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import app.command.NamedAnimationCommand
import app.walk.LevelLookup
import village.VillageArena
import script.Script

class GiftDropAction(private val moroz: MorozActor) : ScriptArenaActor("gift_moroz_drop") {
    private val arena: VillageArena get() = actorModel as VillageArena
    private val gift: Gift get() = actor as Gift

    override fun onStart() {
        val gift = gift
        gift.isVisible = true
        gift.state = Gift.GiftState.DROPPING
        val task = ActorTaskWrapper(this.gift.loadAsync())
        add(task)
        val animation = NamedAnimationCommand("gift_moroz")
        animation.setSound(arena.loadArenaAsset("village/snow_drop.ogg"))
        add(animation)
        addCallback { onDropFinished(this, this) }
    }

    override fun doFinish() {
        // A gift that never reached the manager is not owned by anyone else
        if (!arena.fireflies.containsGift(gift)) {
            gift.dispose()
        }
    }

    companion object {
        private val areaType = LevelLookup.AreaType.ABOVE_ROAD
        private val dropOffset = Point2(-1432.5f, -110f)

        private fun onDropFinished(o: GiftDropAction, it: Script) {
            o.gift.state = Gift.GiftState.WAITING_FOR_UNWRAP
            o.arena.fireflies.addGift(o.gift)
            val model: Projector = o.gift.requireProjector()
            // The offset is scaled by the projector and mirrored by facing. With scale 0.1 and
            // directionSign 1, the gift lands 143.25 world units left of its drop point.
            val globalX = o.gift.worldX + dropOffset.x * model.scale * o.gift.directionSign
            o.gift.levelId = areaType
            o.gift.setScreenX(model.toScreenX(globalX, o.moroz.worldZ))
            o.gift.worldZ = o.gift.getLevelViewInfo().size - 1f
            o.gift.playAnimation("idle")
            o.finish()
        }
    }
}
