/*
 * Shows one named room window in its night or day form, following the room view's lightOn flag.
 * load looks up the window's night front and back clips and its day clip by name, places an
 * optional lamp overlay over the night back clip, and subscribes to the view's change event;
 * unload and dispose remove that subscription. Each change reruns visibility and colouring, which
 * also turns tapping on, and a tap asks NightToggleListener for the opposite light state.
 */
package app.house3

import app.skin.TapListener
import geometry.Point2
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent

class NightWindow(room: Room, name: String) : RoomChild(room) {
  private var lampAnimation: WindowOverlay? = null
  private var frontMc: DisplayObjectContainer? = null
  private lateinit var nightBackMc: DisplayObjectContainer
  private lateinit var nightHostBackMc: DisplayObjectContainer
  private var dayBackMc: DisplayObjectContainer? = null
  private var attached = false
  private var interactive = false
  private val windowName = name
  private val dayListeners = TapListener()
  private val frontListeners = TapListener()
  private val nightListeners = TapListener()
  private val toggleListener = NightToggleListener(room, this)
  private val eventListener: (Any?) -> Unit = { updateVisibility() }

  val lamp get() = lampAnimation

  /**
   * The old lamp is taken out of the night host only while loaded; a new lamp is placed and
   * attached only by a later load.
   */
  fun setLamp(lamp: WindowOverlay?) {
    lampAnimation?.let {
      if (attached) nightHostBackMc.removeChild(it)
    }
    lampAnimation = lamp
  }


  /**
   * Looked up again on every access, so it is null whenever rooms_light or a child with this name
   * is absent.
   */
  private val windowMc get() = house.rooms_light?.getChildByName(windowName)


  override fun load() {
    attached = true

    val windowsNight = house.getContainer().getChildByNameOrNull("windows_night") as DisplayObjectContainer?
    check(windowsNight != null) {
      "windowsNight is null, house=${house.name}, landscape=${house.landscape.info?.id}"
    }

    val front = windowsNight.getChildByNameOrNull("front") as DisplayObjectContainer?
    if (front != null) {
      frontMc = front.getChildByNameOrNull(windowName) as DisplayObjectContainer?
    }

    val back = windowsNight.getChildByNameOrNull("back") as DisplayObjectContainer?
    nightHostBackMc = back ?: windowsNight
    nightBackMc = nightHostBackMc.getChildByNameOrNull(windowName) as DisplayObjectContainer?
      ?: error("backMc is null, name=$windowName")

    val dayRoom = house.getContainer().getChildByNameOrNull("windows_day") as DisplayObjectContainer?
    if (dayRoom != null) {
      dayBackMc = dayRoom.getChildByNameOrNull(windowName) as DisplayObjectContainer?
    }

    // The lamp copies the night back clip's position and size, so its bounds cover the window, and
    // it starts visible only if the light is on.
    lampAnimation?.let {
      nightHostBackMc.addChild(it)
      it.x = nightBackMc.x
      it.y = nightBackMc.y
      val width = DisplayUtil.getWidthOf(nightBackMc)
      val height = DisplayUtil.getHeightOf(nightBackMc)
      it.setBounds(it.x, it.y, width, height)
      it.isVisible = room.view.lightOn
      it.onAttach()
    }

    room.view.changeEvent.add(eventListener)

    updateVisibility()
  }

  /**
   * Night parts follow lightOn and the day clip takes the opposite value, so day and night forms
   * never show together.
   */
  private fun updateVisibility() {
    val v = room.view.lightOn
    windowMc?.isVisible = v
    frontMc?.isVisible = v
    nightBackMc.isVisible = v
    lampAnimation?.isVisible = v
    dayBackMc?.isVisible = !v

    // Recolouring here also enables tapping, so every view change leaves the window interactive.
    onColorChanged()
  }

  override fun unload() {
    room.view.changeEvent.remove(eventListener)
    lampAnimation?.let {
      nightHostBackMc.removeChild(it)
      it.onDetach()
    }
    attached = false
    setInteractiveState(false)
  }

  override fun dispose() {
    room.view.changeEvent.remove(eventListener)
    lampAnimation?.dispose()
    // Clears the reference; if still loaded, this also takes the disposed lamp out of the night
    // host.
    setLamp(null)
  }

  override fun onVisibilityChanged(value: Boolean) {
    lampAnimation?.isPlay = value
  }

  override fun onColorChanged() {
    // Only the form now shown is recoloured: night parts with airColorTransform, the day clip with
    // colorTransform.
    if (room.view.lightOn) {
      windowMc?.setColorTransform(airColorTransform)
      frontMc?.setColorTransform(airColorTransform)
      nightBackMc.setColorTransform(airColorTransform)
      lampAnimation?.setColorTransform(airColorTransform)
    } else {
      dayBackMc?.setColorTransform(colorTransform)
    }
    setInteractiveState(true)
  }

  private fun setInteractiveState(value: Boolean) {
    // Early return keeps repeated onColorChanged calls from attaching the listeners again.
    if (interactive == value) return
    interactive = value
    frontMc?.isInteractive = value
    nightBackMc.isInteractive = value
    dayBackMc?.isInteractive = value
    if (value) {
      frontMc?.let { frame -> frontListeners.attach(frame, toggleListener) }
      nightListeners.attach(nightBackMc, toggleListener)
      dayBackMc?.let { back -> dayListeners.attach(back, toggleListener) }
    } else {
      if (frontMc != null) frontListeners.detach()
      nightListeners.detach()
      if (dayListeners.isAttached) dayListeners.detach()
    }
  }

  private fun handleSwitch(value: Boolean) {
    val landscapeView = house.getRequiredPart()
    // Without a sound manager the method returns before computing the pan, so the switch is
    // silent.
    val soundManager = house.context.soundManager ?: return
    // Stereo pan from -1 (left edge) to 1 (right edge) by the window's position
    val global = nightBackMc.localToGlobal(Point2(0f, 0f))
    val local = landscapeView.getContainer().globalToLocal(global)
    // Example: landscapeWidth 1000 and the clip's origin at local x 750 give 750 / 1000 * 2 - 1 =
    // 0.5.
    val x = local.values[0] / landscapeView.landscapeWidth * 2 - 1
    val code = "light_switch"
    val soundID = "core/" + code
    soundManager.play(soundID, 0.1f, x, 0)
  }

  private class NightToggleListener(
    private val room: Room,
    private val window: NightWindow,
  ) : TapListener.TapHandler {
    override fun handle(e: PointerEvent) {
      // A tap requests the opposite of the current state; if the lamp's onToggle returns true it
      // has handled the tap, and no sound or override follows.
      val isNight = !room.view.lightOn
      if (window.lamp?.onToggle(isNight) == true) return
      window.handleSwitch(isNight)
      room.view.setOverride(isNight)
    }
  }

  companion object
}
