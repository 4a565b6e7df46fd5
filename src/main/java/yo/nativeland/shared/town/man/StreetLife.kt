package yo.nativeland.shared.town.man

import rs.lib.mp.pixi.PointerEvent
import script.Script

/**
 * A script of a man on the street: [updateTimers] runs on every tick with its length in ms,
 * [onFinish] when it ends (cancelled or not), and [onLandscapeChanged] when the man is tapped.
 */
abstract class StreetLife(val man: Man) : Script() {
    private val tapListener: (PointerEvent) -> Unit = { onLandscapeChanged(it) }

    protected open fun onLandscapeChanged(e: PointerEvent) {}

    protected open fun onFinish() {}

    protected open fun updateTimers(dt: Long) {}

    override fun start() {
        if (!isRunning) man.onTap.add(tapListener)
        super.start()
    }

    override fun doTick(delta: Long) = updateTimers(delta)

    override fun doFinish() {
        man.onTap.remove(tapListener)
        onFinish()
    }
}
