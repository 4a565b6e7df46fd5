package app.command

/** A pause of one step between two queued animations: it finishes on its first update. */
class PauseCommand : Command() {
    override fun update(dt: Float) {
        finish()
    }
}
