package street

import app.cat2.Cat
import app.cat2.CatBrowseScript
import app.landscape2.LandscapePart
import app.landscape2.LandscapeView
import app.street.creature.StreetCreature
import app.street.creature.StreetCreatureContext
import app.street.creature.StreetWalker
import app.carriage.CarriageSymbol
import app.street.symbols.SchoolBusSymbol
import app.street.symbols.TaxiSymbol
import app.street.symbols.WvBugSymbol
import app.vehicles.HarleySymbol
import app.vehicles.VehicleSymbol
import app.vehicles.VespaSymbol
import app.bench.StreetSeating
import people.Engineer
import people.FeedTask
import rs.core.task.RsTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import symbol.StreetSymbol
import town.dog.Dog
import util.DirectionUtils
import kotlin.random.Random

/**
 * The life of a town's street: a cat browsing along it, turning at its ends, dogs walking across
 * it, a new one coming in as the last goes out, cars and motorbikes driving through one after
 * another, a carriage standing on the pavement and men walking along it, who sit on its bench for a
 * while when the weather and the sun allow. Their art is the landscape's "street" sprite tree.
 */
class StreetLife(path: String? = null) : LandscapePart(path) {
    private var spriteTree: SpriteTree? = null
    private val symbols = ArrayList<StreetSymbol>()

    val street = Street()

    /** The depth at which the creatures' sounds play at full volume; NaN: no falloff. */
    var referenceDistance = Float.NaN
    val landscapeView: LandscapeView get() = requireView()
    val stage: RenderStage? get() = landscape.stage
    val vectorScale: Float get() = getPixelsPerMeter()
    private val creatures = ArrayList<StreetCreature>()
    private var creatureContext: StreetCreatureContext? = null
    private val men = ArrayList<Engineer>()
    private val sitTask = SitTask(this)

    /** The street's depth as its men are seen in it: the landscape's own, else a plain one. */
    private val menProjector = rs.lib.mp.gl.actor.ActorProjector(projection.Projector())

    /** A man's stay on this street: its width takes him half a minute. */
    private val nap = NapTask(street)

    /** The bench on the pavement, two seats. */
    val seating = StreetSeating(this, nap, "bench", 1f, 2)

    init {
        addChild2(seating)
    }

    override fun createPreloadTask(): RsTask = SpriteTreeDiskLoadTask(context.engine, landscape.assetsUrl + "/street", 4)

    override fun onPreloaded(task: RsTask) {
        spriteTree = (task as SpriteTreeDiskLoadTask).drawer
    }

    /** The street's symbol [name], built from its sprite tree; empty before the tree has loaded. */
    fun buildSymbol(name: String): DisplayObjectContainer =
        spriteTree?.getDisplayObjectForKeyOrNull(name) as? DisplayObjectContainer ?: DisplayObjectContainer()

    override fun onAttach() {
        street.leftX = 0f
        street.rightX = requireView().getVisibleWidth()
        creatureContext = StreetCreatureContext(this)
        // A creature's colours are picked before it is added: its body is built in their colours then.
        val cat = Cat(requireNotNull(creatureContext)).apply { refreshPose() }
        add(cat)
        cat.worldX = street.leftX + (street.rightX - street.leftX) * Random.nextFloat()
        browse(cat)
        walkDog()
        if (spriteTree == null) return
        val carriage = place(CarriageSymbol(this))
        carriage.worldX = street.leftX + (street.rightX - street.leftX) * (0.2f + 0.6f * Random.nextFloat())
        drive()
        seating.screenXRange = util.Bounds(street.rightX * 0.6f, street.rightX * 0.6f + vectorScale)
        walkMan()
    }

    override fun onDetach() {
        men.toList().forEach { it.dispose() }
        men.clear()
        creatures.toList().forEach { it.dispose() }
        creatures.clear()
        symbols.toList().forEach { if (!it.isDisposed) it.dispose() }
        symbols.clear()
    }

    private fun <T : StreetSymbol> place(symbol: T): T {
        symbol.worldY = vectorScale * 6f
        symbols.add(symbol)
        checkNotNull(parent).getContainer().addChild(symbol)
        symbol.init()
        return symbol
    }

    /** The next car or motorbike drives in from one end and out past the other; then the next. */
    private fun drive() {
        val symbol = when (Random.nextInt(5)) {
            0 -> SchoolBusSymbol(this)
            1 -> TaxiSymbol(this).also { it.night = context.isNight() }
            2 -> WvBugSymbol(this)
            3 -> HarleySymbol(this)
            else -> VespaSymbol(this)
        }
        val tree = checkNotNull(spriteTree)
        if (symbol is VehicleSymbol) symbol.seatDriver(Engineer(landscapeView, tree.getDisplayObjectForKey("Rider")))
        val fromLeft = Random.nextBoolean()
        symbol.direction = if (fromLeft) 2 else 1
        symbol.vx = vectorScale * (0.004f + 0.004f * Random.nextFloat())
        place(symbol)
        symbol.worldX = if (fromLeft) street.leftX - symbol.bodyLength else street.rightX + symbol.bodyLength
        val exitX = if (fromLeft) street.rightX + symbol.bodyLength else street.leftX - symbol.bodyLength
        symbol.onControlPoint.add { _: Any? ->
            if (!symbol.isDisposed && (symbol.worldX - exitX) * symbol.directionSign > 0) {
                symbols.remove(symbol)
                symbol.exited()
                if (attached) drive()
            }
        }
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
        val dog = Dog(requireNotNull(creatureContext)).apply { refreshBody() }
        val fromLeft = Random.nextBoolean()
        dog.direction = if (fromLeft) 2 else 1
        add(dog)
        dog.worldX = if (fromLeft) street.leftX else street.rightX
        dog.onExit.add { _: Any? ->
            creatures.remove(dog)
            if (attached) walkDog()
        }
        dog.runScript(StreetWalker(dog, street))
    }

    fun getSitTask(): SitTask = sitTask

    fun contains(man: Engineer): Boolean = man in men

    /** Takes [man] into the street's life: he is shown on it, in its depth, and leaves with it. */
    fun add(man: Engineer) {
        man.joinedStreet = this
        if (man.projector == null) man.projector = menProjector
        men.add(man)
        if (man.parent == null) checkNotNull(parent).getContainer().addChild(man)
    }

    /**
     * A man walks in from one end: to the bench when it has a free seat and sitting is allowed now,
     * else across the street and out; when he has left, the next comes.
     */
    private fun walkMan() {
        val man = Engineer(landscapeView, checkNotNull(spriteTree).getDisplayObjectForKey("Rider"))
        val fromLeft = Random.nextBoolean()
        man.worldY = vectorScale * 5f
        add(man)
        man.worldX = if (fromLeft) street.leftX - man.width - vectorScale else street.rightX + man.width + vectorScale
        man.onExit.add { _: Any? ->
            men.remove(man)
            if (attached) walkMan()
        }
        val sit = if (seating.canSitNow()) seating.createSeatAction(man) else null
        val actions: MutableList<street.ManAction> = if (sit != null) {
            mutableListOf(sit)
        } else {
            val ways = sitTask.createSlide(man, seatingWalk)
            mutableListOf(if (fromLeft) ways[1] else ways[0])
        }
        man.runScript(FeedTask(man, actions))
    }

    /** The pace of a man who walks across without sitting. */
    private val seatingWalk = object : street.ManAction() {
        init {
            task = nap
        }

        override fun createScript(man: Engineer): script.Script = script.ActionScript {}
    }
}
