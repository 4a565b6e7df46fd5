/*
 * Grandma sits on a pulled sled. Start and every idle queue sled animations, and hello or tease is
 * always followed by a return to default. doFinish requires her to have no carrier and then
 * detaches her.
 */
package app.village.grandma

import app.ids.Random

class SledScript : GrandmaScript("ScriptGrandmaSitPulledSled") {
    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return baseAnim == "sled/default"
    }

    override fun onIdle() {
        // Tease and hello each carry weight 0.1 against 1.0 for default.
        val action = Random.pickWeighted(
            0.1f to { teaseSled(this) },
            0.1f to { helloSled(this) },
            1.0f to { defaultSled(this) },
        )
        action()
    }

    override fun doFinish() {
        // Finishing while she still has a carrier throws; she is detached only once it is gone.
        if (human.carrier != null) {
            throw IllegalStateException("Check failed.")
        } else {
            human.detach()
        }
    }

    override fun onStart() {
        addAnimation("sled/default")
    }

    companion object {
        private fun defaultSled(sled: SledScript) {
            sled.addAnimation("sled/default")
        }

        private fun helloSled(sled: SledScript) {
            sled.addAnimation("sled/hello")
            sled.addAnimation("sled/default")
        }

        private fun teaseSled(sled: SledScript) {
            sled.addAnimation("sled/tease")
            sled.addAnimation("sled/default")
        }
    }
}
