package app.village.house

import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.BaseArena
import app.walk.LevelLookup
import geometry.Point2
import culture.CultureController
import kennel.InScript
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

    class BenchSpot(): ArenaTarget(-450f, LevelLookup.LevelType.BENCH) {
        init {
            setDirection2(1)
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return InScript()
        }
    }
    /**
     * The spot's second argument is the second element of walkBounds, 1300.
     */
    class DogSpot(): ArenaTarget(-600f, walkBounds.toArray()[1]) {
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
        setName("kennel")
        setPoseAnimation("animation")
        setPrefix("house")
        setLabel("house")
        setSlotNames(arrayOf("kennel.skel"))
        isInteractive = false
        setScale(0.78124994f);
    }

    val villageArena: VillageArena
        get() = getArena() as VillageArena

    override fun onLoaded() {
        isVisible = true
        refreshCulture()

        // These listeners are removed in doDispose only when isLoaded() is true, so they must be
        // added only once loading has finished.
        landscape.context.getDay().onChange.add(this::onDayChange)
        landscape.context.getCultureController().getOnChange().add(this::onCultureChange)
    }

    override fun doDispose() {
        if (isLoaded()) {
            landscape.context.getDay().onChange.remove(this::onDayChange)
            landscape.context.getCultureController().getOnChange().remove(this::onCultureChange)
        }
    }

    private fun onDayChange() {
        refreshCulture()
    }

    private fun onCultureChange(culture: CultureController) {
        refreshCulture()
    }

    /**
     * Repeated day or culture events that leave the culture name unchanged return early and do not
     * rebuild the skin.
     */
    private fun refreshCulture() {
        val cultureName = context.getDay().getCultureName()
        if (this.cultureName == cultureName) {
            return
        }
        this.cultureName = cultureName

        val skin = villageArena.getHouse().getDecorations().buildSeasonSkin(this, cultureName)
        // bounds are copied from hitRect2 after the new skin is set, so the hit area matches the
        // current skin.
        setCompositeSkin(skin)
        this.bounds.copyFrom(hitRect2)
    }

}
