package script

import action.Action

/** Runs [action] when started and finishes at once. */
class ActionScript(private val action: Action) : Script() {
    override fun onStart() {
        action.run()
        finish()
    }
}
