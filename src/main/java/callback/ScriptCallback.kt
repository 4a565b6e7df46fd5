package callback

import script.Script

/** Called when a sub-script started with Script.addScript finishes. */
fun interface ScriptCallback {
    fun onFinish(script: Script)
}
