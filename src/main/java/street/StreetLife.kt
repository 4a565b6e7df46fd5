package street

import app.cat2.Cat
import app.cat2.CatBrowseScript
import app.landscape2.LandscapePart
import app.landscape2.LandscapeView
import app.street.creature.StreetCreature
import app.street.creature.StreetCreatureContext
import app.street.creature.StreetWalker
import rs.lib.mp.pixi.RenderStage
import town.dog.Dog
import util.DirectionUtils
import kotlin.random.Random

/**
 * The life of a town's street: a cat browsing along it, turning at its ends, and dogs walking
 * across it, a new one coming in as the last goes out.
 */
class StreetLife(path: String? = null) : LandscapePart(path) {
    val street = Street()

    /** The depth at which the creatures' sounds play at full volume; NaN: no falloff. */
    var referenceDistance = Float.NaN
    val landscapeView: LandscapeView get() = requireView()
    val stage: RenderStage? get() = landscape.stage
    val vectorScale: Float get() = getPixelsPerMeter()
    private val creatures = ArrayList<StreetCreature>()
    private var creatureContext: StreetCreatureContext? = null

    override fun onAttach() {
        street.leftX = 0f
        street.rightX = requireView().getVisibleWidth()
        creatureContext = StreetCreatureContext(this)
        val cat = add(Cat(requireNotNull(creatureContext)))
        cat.refreshPose()
        cat.worldX = street.leftX + (street.rightX - street.leftX) * Random.nextFloat()
        browse(cat)
        walkDog()
    }

    override fun onDetach() {
        creatures.toList().forEach { it.dispose() }
        creatures.clear()
    }

    private fun <T : StreetCreature> add(creature: T): T {
        creature.worldY = vectorScale * 5f
        creatures.add(creature)
        checkNotNull(parent).getContainer().addChild(creature)
        return creature
    }

    /** The cat browses between the street's ends; at an end it turns and browses on. */
    private fun browse(cat: Cat) {
        val script = CatBrowseScript(cat)
        script.minX = street.leftX
        script.maxX = street.rightX
        cat.runScript(script) {
            if (!cat.isDisposed && attached) {
                cat.direction = DirectionUtils.reverse(cat.direction)
                browse(cat)
            }
        }
    }

    private fun walkDog() {
        val dog = add(Dog(requireNotNull(creatureContext)))
        dog.refreshBody()
        val fromLeft = Random.nextBoolean()
        dog.direction = if (fromLeft) 2 else 1
        dog.worldX = if (fromLeft) street.leftX else street.rightX
        dog.onExit.add { _: Any? ->
            creatures.remove(dog)
            if (attached) walkDog()
        }
        dog.runScript(StreetWalker(dog, street))
    }
}
