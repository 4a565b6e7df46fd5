/*
 * Describes where an arena actor should go and which way it should face, and applies that to the
 * actor. A target is placed in one of three ways: a navigation mesh node (nodeId not -1, plus
 * xOffset and zOffset), a raw x and z, or a level id that supplies z. resolvePosition and resolveZ
 * turn these into a point and a direction, resolveTarget pairs them, and apply writes them onto
 * the actor. Optional per-direction x offsets, indexed by direction minus one, shift x, and an
 * explicit non-zero direction overrides picking a side from the actor's position. Several setters
 * and accessors are aliases that write the same fields.
 */
package app.arena

import app.arena.ArenaLevel.LevelId
import app.ui.item.PlacementMode
import geometry.Point2
import logging.Log
import navigation.NavMesh
import script.Script
import util.DirectionUtils
import kotlin.math.abs

open class ArenaTarget {
    companion object {
        /**
         * With no node, the raw x is returned without any direction offset, and a NaN x fails the
         * check. With a node, the result is the node x plus xOffset plus the offset for the
         * actor's direction.
         */
        fun computeX(arenaActor: ArenaActor, target: ArenaTarget): Float {
            if (target.nodeId == -1) {
                check(!target.x.isNaN())
                return target.x
            } else {
                return target.resolveBaseX(arenaActor.arena.getActorSettings()) + target.getOffsetFor(arenaActor.direction)
            }
        }

    }
    /**
     * Turning on useZ makes hasExplicitPosition false, so apply only sets facing and z and never
     * moves the actor to an x.
     */
    class ArenaTargetFlagged : ArenaTarget() {
        init {
            setUseZ(true)
        }
    }

    private var resolver: (() -> Script?)? = null
    private var levelId: LevelId = LevelId.UNDEFINED_ID
    /**
     * Optional navigation mesh node id, -1 when unused.
     * When set, x and z are resolved from the node.
     */
    @JvmField protected var nodeId = -1
    var xOffset = 0f
    var zOffset = 0f
    /**
     * The initializer writes the backing field directly, so the NaN default does not pass through
     * this setter, but every later assignment does, including the float constructors.
     */
    var x = Float.NaN
        set(value) {
            field = value
            // Values with magnitude up to 20000 pass and 20000.5 throws after toString is logged.
            // NaN is not caught here because abs(NaN) > 20000 is false, so the next line handles
            // it.
            if (abs(value) > 20000) {
                Log.putString("toString", toString())
                throw IllegalStateException("ArenaTarget.x is out of bounds")
            }
            if (value.isNaN()) throw IllegalStateException("ArenaTarget.x is NaN")
        }
    var z = Float.NaN
    private var fixed = false
    private var useZ = false
    private var offsets: Array<Float>? = null
    protected var direction = 0
    private var ranges: Array<DirectionLimit> = arrayOf()
    @set:JvmName("assignPinned")
    var pinned = false
    private var absolute = false

    private var locked: Boolean = false
    private var snapEnabled: Boolean = true
    private var mode: PlacementMode = PlacementMode.AFTER_DST
    private val label: String? = null

    constructor()

    constructor(nodeId: Int) {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) {
        this.x = x
        this.z = z
    }

    constructor(x: Float) {
        this.x = x
    }

    constructor(x: Float, levelId: LevelId) {
        this.x = x
        this.levelId = levelId
    }

    /**
     * Resolves the base x: the node's x plus `xOffset`, or `x` when no node is set.
     */
    private fun resolveBaseX(navMesh: NavMesh): Float {
        // With no node the raw x is returned even if NaN, and resolvePosition checks for that.
        if (nodeId == -1) return x
        val node = navMesh.getNode(nodeId)
        return node.position.values[0] + xOffset
    }

    fun deactivate() {
        onDeactivate()
    }

    /**
     * Multiplies the gap between target x and actor x by DirectionUtils.sign of the actor's
     * direction and returns true only for a positive product, so equal x gives false.
     */
    fun isPastTarget(actor: ArenaActor): Boolean {
        val targetX = resolveX(actor.arena.getActorSettings(), actor.direction)
        val x = actor.worldX
        return DirectionUtils.sign(actor.direction) * (targetX - x) > 0
    }

    fun isPinned(): Boolean {
        return pinned
    }

    /**
     * A target direction of 0 acts as a wildcard that matches every direction.
     */
    fun matchesDirection(dir: Int): Boolean {
        val current = direction
        return current == 0 || dir == current
    }


    /**
     * True for a target given as an x on a named level with z left to the level.
     */
    fun isXOnly(): Boolean {
        return levelId != LevelId.UNDEFINED_ID && !x.isNaN() && z.isNaN()
    }

    fun usesZ(): Boolean {
        return useZ
    }

    fun getResolvedPoint(actor: ArenaActor): Point2 {
        return resolveTarget(actor).first
    }

    fun resolveTarget(actor: ArenaActor): Pair<Point2, Int> {
        val resolved = resolvePosition(actor)

        val newX = resolved.first
        val newDirection = resolved.second

        val newZ = resolveZ(actor)
        val newPoint = Point2(newX, newZ)

        return Pair(newPoint, newDirection)
    }

    /**
     * Unlike resolveBaseX, the node branch here adds only the direction offset and not xOffset.
     */
    fun resolveX(nav: NavMesh, dir: Int): Float {
        val x = if (nodeId == -1) {
            check(!this.x.isNaN()) { "Check failed." }
            this.x + getOffsetFor(dir)
        } else {
            val node = nav.getNode(nodeId)
            node.position.values[0] + getOffsetFor(dir)
        }
        return x
    }

    fun resolveZInArena(arena: BaseArena): Float {
        val newZ = if (nodeId == -1) {
            if (this.z.isNaN()) {
                // A target with no node and no z must name a level, because the level's size
                // becomes the z.
                check(levelId != LevelId.UNDEFINED_ID)
                arena.getActorFactory().requireLevel(levelId).size
            } else {
                z
            }
        } else {
            val node = arena.getActorSettings().getNode(nodeId)
            // The second node coordinate is the z, shifted by zOffset.
            node.position.values[1] + zOffset
        }
        return newZ
    }

    fun resolveZ(actor: ArenaActor): Float {
        val arena = actor.arena
        if (nodeId != -1) {
            return resolveZInArena(arena)
        }
        if (!this.z.isNaN()) {
            return this.z
        }
        // The target's own level id is used first, then the actor's. Only the case where neither
        // is defined throws, and otherwise NaN is returned, which apply treats as leaving worldZ
        // unchanged.
        val levelId = if (this.levelId == LevelId.UNDEFINED_ID) actor.levelId else this.levelId
        if (levelId == LevelId.UNDEFINED_ID) {
            throw IllegalStateException("No way to resolve z")
        }
        return Float.NaN
    }


    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }


    fun setDirection2(direction: Int) {
        this.direction = direction
    }


    fun setLevelId(levelId: LevelId) {
        this.levelId = levelId
    }


    fun setNodeId(nodeId: Int) {
        this.nodeId = nodeId
    }


    fun setUseZ(useZ: Boolean) {
        this.useZ = useZ
    }

    fun setOffset(value: Point2) {
        xOffset = value.values[0]
        zOffset = value.values[1]
    }

    fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }


    fun setRanges(ranges: Array<DirectionLimit>) {
        this.ranges = ranges
    }


    fun setScriptResolver(resolver: (() -> Script?)?) = setCustomResolver(resolver)

    fun setCustomResolver(resolver: (() -> Script?)?) {
        this.resolver = resolver
    }

    protected fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setAbsolute(absolute: Boolean) {
        this.absolute = absolute
    }

    fun setSnapEnabled(snapEnabled: Boolean) {
        this.snapEnabled = snapEnabled
    }


    fun setOffsets(offsets: Array<Float>?) {
        this.offsets = offsets
    }

    /**
     * The level id is copied before positions are resolved, so resolveZ can fall back to it.
     */
    fun apply(actor: ArenaActor) {
        if (levelId != LevelId.UNDEFINED_ID) actor.levelId = levelId
        if (hasExplicitPosition()) {
            val resolved = resolveTarget(actor)
            val point = resolved.first
            actor.worldX = point.values[0]
            if (!point.values[1].isNaN()) actor.worldZ = point.values[1]
            actor.direction = resolved.second
            return
        }
        if (direction != 0) {
            actor.direction = direction
        }
        if (useZ) {
            actor.faceDefaultDirectionX()
            if (!z.isNaN()) {
                actor.worldZ = z
            }
        }
    }

    fun canActivate(): Boolean {
        return isAvailable()
    }

    fun canUpdate(): Boolean {
        return isReady()
    }

    /**
     * A resolver result wins, and createRenderer is used when no resolver is set or it returns
     * null.
     */
    open fun getRenderer(): Script? {
        val custom = resolver?.invoke()
        return custom ?: createRenderer()
    }

    /**
     * Throws only when none of z, level id, node or useZ is available to supply a z.
     */
    fun checkResolvable() {
        if (z.isNaN() && levelId == LevelId.UNDEFINED_ID && nodeId == -1 && !useZ) {
            // no way to resolve
            throw IllegalStateException("No way to resolve z")
        }
    }

    open fun isAvailable(): Boolean {
        return true
    }

    protected open fun isReady(): Boolean {
        return isAvailable()
    }

    protected open fun createRenderer(): Script? {
        return null
    }

    protected open fun onActivate() {
    }

    protected open fun onDeactivate() {
    }


    /**
     * An explicit non-zero direction wins and shifts x by that direction's offset. Otherwise the
     * side is chosen from the actor's current x. For example, with resolved x 100, offsets [-10,
     * 10] and actor at 95, the approach point 90 is 5 away and the retreat point 110 is 15 away,
     * so the result is 90 with direction 2. A tie picks the retreat point with direction 1.
     */
    fun resolvePosition(actor: ArenaActor): Pair<Float, Int> {
        val currentX = actor.worldX
        val offsets = this.offsets
        val settings = actor.arena.getActorSettings()

        val resolvedX = resolveBaseX(settings)
        check(!resolvedX.isNaN()) { "resolvedX is NaN" }

        val resolvedDir = direction
        if (resolvedDir != 0) {
            val offsetX = resolvedX + getOffsetFor(resolvedDir)
            return Pair(offsetX, direction)
        }

        if (offsets == null) {
            // With no offsets, an actor left of the target (x 50 against 100) gets direction 2,
            // and one at or right of it gets direction 1.
            val dir = if (currentX < resolvedX) 2 else 1
            return Pair(resolvedX, dir)
        }

        val approachX = resolvedX + offsets[0]
        val retreatX = resolvedX + offsets[1]

        val distToApproach = abs(currentX - approachX)
        val distToRetreat = abs(currentX - retreatX)

        val targetX: Float
        val dir: Int

        if (distToApproach < distToRetreat) {
            targetX = approachX
            dir = 2
        } else {
            targetX = retreatX
            dir = 1
        }

        return Pair(targetX, dir)
    }

    fun getOffsetFor(dir: Int): Float {
        val offsets = this.offsets ?: return 0f
        // Uses dir when it matches the target's direction, or the target's own direction
        // otherwise. With direction 0 and dir 2 this reads offsets[1], and with direction 1 and
        // dir 2 it reads offsets[0]. The chosen direction must be 1 or 2, since it indexes offsets
        // minus one.
        return offsets[(if (matchesDirection(dir)) dir else this.direction) - 1]
    }

    /**
     * A limit of 0 matches every value, and any other limit matches only that exact value.
     */
    class DirectionLimit(val direction: Int, private val limit: Int = 0) {
        /** The form with a mask of defaulted arguments: bit 2 leaves [limit] at its default. */
        constructor(direction: Int, limit: Int, defaults: Int, marker: Any?) : this(direction, if (defaults and 2 != 0) 0 else limit)

        fun matchesLimit(value: Int): Boolean {
            return limit == 0 || value == limit
        }
    }

    fun getLabel(): String? {
        return label
    }

    fun getDirection2(): Int {
        return direction
    }

    fun hasExplicitPosition(): Boolean {
        // Always false when useZ is set, even if a node, x, z or level is present.
        return !useZ && (nodeId != -1 || !x.isNaN() || !z.isNaN() || levelId != LevelId.UNDEFINED_ID)
    }

    fun getLevelId(): LevelId {
        return levelId
    }

    fun getNodeId(): Int {
        return nodeId
    }

    fun isFixed(): Boolean {
        return fixed
    }

    fun getRanges(): Array<DirectionLimit> {
        return ranges
    }

    fun getMode(): PlacementMode {
        return mode
    }

    fun isAbsolute(): Boolean {
        return absolute
    }

    fun isSnapEnabled(): Boolean {
        return snapEnabled
    }

    override fun toString(): String {
        return "Target, nodeId=${nodeId}, x=${x}, z=${z}, levelId=${levelId.getAsString()}, xOffset=${xOffset}, zOffset=${zOffset}"
    }

    fun activate() {
        onActivate()
    }

    /* The forms the tree's scenes set a target up by. */

    fun setOffset(value: Float) {
        xOffset = value
    }

    /**
     * These JvmName annotations keep the JVM signatures of aliases apart from the same-named
     * property accessors and setters above.
     */
    @JvmName("setDirectionTo")
    fun setDirection(direction: Int) = setDirection2(direction)

    /** An exclusive target is held by one script at a time. */
    fun setExclusive(value: Boolean) = setLocked(value)

    @JvmName("xValue")
    fun getX(): Float = x

    @JvmName("assignX")
    fun setX(value: Float) {
        x = value
    }

    /** Makes the scene that the actor runs on reaching the target. */
    fun setSceneFactory(factory: () -> Script?) = setCustomResolver(factory)

    /**
     * Another view of the direction field shared with getDirection2 and setDirection2.
     */
    var direction2: Int
        @JvmName("direction2Value") get() = direction
        @JvmName("assignDirection2") set(value) {
            direction = value
        }

    var isPinned: Boolean
        @JvmName("isPinnedValue") get() = pinned
        @JvmName("assignIsPinned") set(value) {
            pinned = value
        }

    /** Per-direction x offsets given as a point: x for direction 1, y for direction 2. */
    fun setOffsets(offsets: geometry.Point2) = setOffsets(arrayOf(offsets.values[0], offsets.values[1]))
}
