/*
 * Stand-in for the armature runtime (armatures of slots and bones, their transforms and the
 * animation body that plays them), which is in no file and not served: plain JVM classes with the
 * members the program calls. An armature's slots hang their displays in its container; events are
 * kept by type and dispatched to their listeners.
 */
package app.slot

import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer

/** An armature: its slots' displays lie in [container]. */
class Armature(val name: String) {
    val container = DisplayObjectContainer()
    val slots = ArrayList<SlotBase>()
    private val listeners = HashMap<String, ArrayList<(Event) -> Unit>>()

    fun addSlotDisplay(slot: SlotBase) {
        if (slot !in slots) slots.add(slot)
    }

    fun removeSlotDisplay(slot: SlotBase) {
        slots.remove(slot)
    }

    fun addEventListener(type: String, listener: (Event) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun removeEventListener(type: String, listener: (Event) -> Unit) {
        listeners[type]?.remove(listener)
    }

    fun dispatchEvent(event: Event) {
        listeners[event.type]?.toList()?.forEach { it(event) }
    }

    /** The animation the armature plays. */
    val animation = ArmatureAnimation()

    /** The armature's display: its container. */
    val displayObject: DisplayObjectContainer
        get() = container

    /** Runs the animation on by [dt] ms. */
    fun advance(dt: Long) = animation.advance(dt)

    private val slotsByName = HashMap<String, ArmatureSlot>()

    /** The slot [name]; its display is placed in the armature's container. */
    fun getSlot(name: String): ArmatureSlot = slotsByName.getOrPut(name) {
        ArmatureSlot(DisplayObjectContainer().also { it.name = name; container.addChild(it) })
    }

    /** The armature's root display (its container), under the names the bodies use. */
    val root: DisplayObjectContainer get() = container
    val rootDisplay: DisplayObjectContainer get() = container
}

/** An armature's animation: which one plays, at what speed (1 is its own pace) and how far it has run (ms). */
class ArmatureAnimation {
    var name: String? = null
        private set
    var speed = 1f
    var time = 0f
        private set

    /** Plays the animation [name] from its start. */
    fun play(name: String) {
        this.name = name
        time = 0f
    }

    fun advance(dt: Long) {
        if (name != null) time += dt * speed
    }
}

/** A slot's place: offset, scale and skew (radians). */
class Transform {
    var x = 0f
    var y = 0f
    var scaleX = 1f
    var scaleY = 1f
    var skewX = 0f
    var skewY = 0f

    fun copyFrom(other: Transform) {
        x = other.x; y = other.y; scaleX = other.scaleX; scaleY = other.scaleY
        skewX = other.skewX; skewY = other.skewY
    }
}

/** An animated transform: [base] plus [delta] times the animation's progress. */
class TransformState {
    val base = Transform()
    val delta = Transform()
    var scaleAnimated = false
}

/** A bone of an armature: the slots under it take its visibility and transform. */
class Bone {
    var isVisible = true
    var transformState: TransformState? = null
    private val transform = Transform()

    fun getTransform(): Transform = transform
}

/** A slot of an armature that shows one display, placed by its [parent] bone and its own transform. */
abstract class SlotBase {
    open var isVisible = true
    open var owner: Armature? = null
    var parent: Bone? = null
    var slotName: String? = null
    var state: Int = 0
        private set
    private val transform = Transform()
    private var displayEnabled = false
    private var transformEnabled = false

    fun getTransform(): Transform = transform

    fun setDisplayEnabled(value: Boolean) {
        displayEnabled = value
    }

    fun setTransformEnabled(value: Boolean) {
        transformEnabled = value
    }

    fun setSlotState(value: Int) {
        state = value
    }

    open fun dispose() {
        owner = null
    }
}

/** A slot looked up by name: its display, a container in the armature's own, made on first ask. */
class ArmatureSlot(val displayObject: DisplayObjectContainer) {
    var visible: Boolean
        get() = displayObject.isVisible
        set(value) {
            displayObject.isVisible = value
        }
}

/**
 * Builds the armatures of one library ([name]: "cat", "dog"), each by its armature name; the art is
 * not shipped, so each shows a placeholder: one solid shape standing on its origin.
 */
class ArmatureFactory(val name: String) {
    fun buildArmature(armatureName: String): Armature = Armature(armatureName).also {
        it.container.addChild(rs.lib.mp.pixi.ColorQuad().apply {
            width = 20f
            height = 12f
            y = -12f
            color = if (name == "dog") 0x8A5A2B else 0xD59A56
        })
    }

    fun create(armatureName: String): Armature = buildArmature(armatureName)
}

/** The armature libraries that a landscape's creatures are built from, one factory each. */
class ArmatureLibrary {
    private val factories = HashMap<String, ArmatureFactory>()

    fun getFactory(name: String): ArmatureFactory = factories.getOrPut(name) { ArmatureFactory(name) }
}
