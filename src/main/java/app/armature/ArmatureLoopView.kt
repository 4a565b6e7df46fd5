/*
 * Drives an ArmatureBody through the ArmatureView interface and reports loop completion of its
 * "Profile" armature to the host.
 */
package app.armature

import app.slot.Armature
import armature.ArmatureBody
import landscape.spine.ArmatureView
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer

class ArmatureLoopView(
  container: DisplayObjectContainer,
  private val armatureBody: ArmatureBody
) : ArmatureView(container) {

  private var profileArmature: Armature? = null

  /**
   * Uses only the name; animationIndex, loop and restart are ignored, and start() runs on every
   * call.
   */
  override fun playAnimation(animationIndex: Int, name: String, loop: Boolean, restart: Boolean) {
    armatureBody.setAnimationName(name)
    armatureBody.start()
  }

  override fun setPaused(value: Boolean) {
    armatureBody.setPaused(value)
  }

  private val loopCompleteListener = object : EventListener<Event> {
    override fun onEvent(value: Event) {
      getHost().onLoopComplete()
    }
  }

  /**
   * Unhooks the previously stored armature first, so at most one armature is listened to; id is
   * ignored, and a missing "Profile" leaves none attached.
   */
  override fun attachLoopCompleteListener(id: String) {
    profileArmature?.removeEventListener("loopComplete", loopCompleteListener)
    val armature = armatureBody.findArmature("Profile")
    profileArmature = if (armature != null) {
      armature.addEventListener("loopComplete", loopCompleteListener)
      armature
    } else null
  }
}
