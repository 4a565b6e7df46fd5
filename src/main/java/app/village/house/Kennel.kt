package app.village.house

import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.BaseArena
import app.walk.LevelLookup
import geometry.Point2
import id.CultureController
import script.Script
import village.VillageArena

class Kennel(arena: BaseArena):ArenaActor(arena) {

    companion object {
        val walkBounds = Point2(-500f, 1300f)

        /**
         * Kind 2 gives a DogSpot; every other value, including unknown ones, falls back to
         * BenchSpot.
         */
        fun createSpot(kind: Int): ArenaTarget {
            return when(kind) {
                2 -> DogSpot()
                else ->  BenchSpot()
            }
        }
    }

    class BenchSpot(): ArenaTarget(-450f, LevelLookup.AreaType.BENCH) {
        init {
            setDirection2(1)
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return InScript()
        }

        companion object {
            /** The spot by the tree, where the dog digs up the chest. */
            val TREE: ArenaTarget
                get() = ArenaTarget(-470f, LevelLookup.AreaType.TREE)
        }
    }
    /**
     * The spot's second argument is the second element of walkBounds, 1300.
     */
    class DogSpot(): ArenaTarget(-600f, walkBounds.y) {
        init {
            setDirection2(2)
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return InScript()
        }
    }

    private var cultureName: String? = null

    init {
        name = "kennel"
        poseAnimation = "animation"
        prefix = "house"
        label = "house"
        slotNames = arrayOf("kennel.skel")
        isInteractive = false
        scale = 0.78124994f
    }

    val villageArena: VillageArena
        get() = arena as VillageArena

    override fun onLoaded() {
        isVisible = true
        refreshCulture()

        // These listeners are removed in doDispose only when isLoaded is true, so they must be
        // added only once loading has finished.
        context.moment.onChange.add(this::onDayChange)
        context.culture.onChange.add(this::onCultureChange)
    }

    override fun doDispose() {
        if (isLoaded) {
            context.moment.onChange.remove(this::onDayChange)
            context.culture.onChange.remove(this::onCultureChange)
        }
    }

    private fun onDayChange(e: Any? = null) {
        refreshCulture()
    }

    private fun onCultureChange(culture: CultureController) {
        // The skin carries the culture too, so a new culture rebuilds it even in the same season.
        cultureName = null
        refreshCulture()
    }

    /**
     * Repeated day or culture events that leave the culture name unchanged return early and do not
     * rebuild the skin.
     */
    private fun refreshCulture() {
        val cultureName = checkNotNull(context.seasonId)
        if (this.cultureName == cultureName) {
            return
        }
        this.cultureName = cultureName

        val skin = villageArena.house.house.buildSeasonSkin(this, cultureName)
        // bounds are copied from hitRect2 after the new skin is set, so the hit area matches the
        // current skin.
        setCompositeSkin(skin)
        this.bounds.copyFrom(measureBounds())
    }


    /** The depth just in front of the kennel. */
    fun getFrontZ(): Float = worldZ - 1f

    /** The dog's spot by the kennel. */
    fun getSpot(): ArenaTarget = DogSpot()
}
