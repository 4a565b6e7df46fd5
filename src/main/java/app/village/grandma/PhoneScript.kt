package app.village.grandma

import app.command.NamedAnimationCommand

/** Grandma takes out her phone and talks on it; its screen glows meanwhile. */
class PhoneScript : GrandmaScript("grandma_phone") {
    override fun onStart() {
        super.onStart()
        add(NamedAnimationCommand("gift/open_phone"))
    }
}
