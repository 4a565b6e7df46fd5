/*
 * Arena actor for a village gift. Its index selects the skin from the gift_ sprite names, and
 * state tracks the drop and unwrap cycle. GiftDropSequence is an arena target pinned at the gift's
 * x, level and facing, one depth step in front of it. Activating that target marks the gift as
 * waiting for unwrap, and deactivating it marks it as unwrapping. The target reports ready until
 * unwrapping begins. The companion holds the sprite names, the indices a new gift may take and the
 * star slot names that are lit on init.
 */
package app.village.moroz

import app.arena.ArenaTarget
import app.arena.ArenaActor
import app.arena.BaseArena
import time.units.AnimationNames
import time.units.DelegateFactory

class Gift(arena: BaseArena) : ArenaActor(arena) {
    /**
     * Every assignment re-skins the gift through onIndexChange.
     */
    var index: Int by DelegateFactory.observable(0) { i: Int -> onIndexChange(i) }

    /** The gift's sprite index, as the dog's drop point reads it. */
    val index2: Int
        get() = index
    var state = GiftState.UNDEF

    init {
        skin = giftSpriteNames[index]
        name = "gift"
        prefix = "moroz"
        label = "moroz"
        slotNames = arrayOf("gift.skel")
        poseAnimation = "idle"
        scale = 0.15f
        isZOrderUpdateEnabled = true
        isInteractive = false
    }

    override fun onInit() {
        super.onInit()
        applyLightSlots(starNames)
    }

    private fun onIndexChange(i: Int) {
        skin = giftSpriteNames[i]
    }

    override fun onLoaded() {
        arena.getContainer().addChild(this)
    }

    val isWaitingForUnwrap: Boolean
        get() = state == GiftState.WAITING_FOR_UNWRAP

    enum class GiftState {
        UNDEF,

        DROPPING,
        WAITING_FOR_UNWRAP,
        UNWRAPPING,

        AIR
    }

    abstract class GiftDropSequence(private val gift: Gift) : ArenaTarget() {

        init {
            x = gift.worldX
            setLevelId(gift.levelId)
            z = gift.worldZ + 1
            setPinned(true)
            setDirection2(gift.direction)
        }

        override fun isAvailable(): Boolean = true

        override fun isReady(): Boolean = gift.state != GiftState.UNWRAPPING

        override fun onActivate() {
            gift.state = GiftState.WAITING_FOR_UNWRAP
        }

        override fun onDeactivate() {
            gift.state = GiftState.UNWRAPPING
        }
    }

    companion object {
        private val giftSpriteNames = AnimationNames.buildNames("gift_", 6, 1)
        val giftIndices = arrayOf(0, 1, 3, 5, 4)
        val santaFlyNames = AnimationNames.buildNames("gift_santa_fly_", 2, 1)

        private val starNames by lazy {
            val names = ArrayList<String>()
            // Produces star, star2 … star24; the first name has no number.
            for (i in 1..24) {
                val s = if (i == 1) "" else i.toString()
                names.add("star$s")
            }
            names.toTypedArray()
        }
    }
}
