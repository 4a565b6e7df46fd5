package interior

import app.house3.Pendulum
import app.house3.Room
import app.house3.RoomChild
import app.skin.TapListener
import geometry.Point2
import rs.lib.mp.pixi.DisplayObject

/**
 * A door of a room, the sprite [name] of the house's tree put at [position] and at index [layer]
 * among its siblings: a tap swings it open and shut ([animator]), with its sounds.
 */
class Door(room: Room, private val name: String) : RoomChild(room) {
    var openSound: String? = null
    var closeSound: String? = null
    var position = Point2()
    var layer = 0
    val animator = Pendulum()
    private var dob: DisplayObject? = null
    private val tap = TapListener()

    init {
        animator.onSwingEnd = { opened -> (if (opened) openSound else closeSound)?.let { playSound(it) } }
    }

    override fun load() {
        val dob = house.getContainer().getChildByNameOrNull(name) ?: return
        this.dob = dob
        dob.x = position.x
        dob.y = position.y
        dob.parent?.let {
            it.removeChild(dob)
            it.addChildAt(dob, layer.coerceAtMost(it.children.size))
        }
        animator.setTarget(dob)
        dob.isInteractive = true
        tap.attach(dob, TapListener.TapHandler { animator.play() })
    }

    override fun unload() {
        if (dob == null) return
        tap.detach()
        animator.stop()
        dob = null
    }

    private fun playSound(name: String) {
        house.context.soundManager?.play("core/$name.ogg", 1f, 0f, 0)
    }

    override fun onVisibilityChanged(value: Boolean) {
        animator.setPaused(!value)
    }

    override fun onColorChanged() {
        dob?.setColorTransform(colorTransform)
    }
}
