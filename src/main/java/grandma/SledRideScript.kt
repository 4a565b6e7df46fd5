package grandma

import app.village.grandma.GrandmaScript

/** Grandma rides the pulled sled: she sits in her sled pose, now and then waving, until the pull ends. */
class SledRideScript : GrandmaScript("ScriptGrandmaSledRide") {
    init {
        setAutoStart(true)
    }

    override fun beforeStart() {
        super.beforeStart()
        if (kotlin.random.Random.nextFloat() < 0.1f) addAnimation("sled/hello")
        addAnimation("sled/default")
    }
}
