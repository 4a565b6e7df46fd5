package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import time.units.DelegateFactory
import yo.core.options.OptionsGroup

/**
 * Options of the mini games shown over the landscape.
 */
object GameOptions : OptionsGroup("game") {

    object Football : OptionsGroup("football") {
        /** The ball hint was seen (or the game was opened), so the hint is not shown again. */
        var isSeen: Boolean by DelegateFactory.observable(false) { invalidate() }
        var highScore: Long by DelegateFactory.observable(0L) { invalidate() }
        /** The one-time prize for a winning game was given. */
        var isPrizeGranted: Boolean by DelegateFactory.observable(false) { invalidate() }

        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonHelper.getBoolean(json, "seen", false)
            highScore = JsonHelper.getLongOrDefault(json, "highScore", 0L)
            isPrizeGranted = JsonHelper.getBoolean(json, "prizeGranted", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "seen", isSeen, false)
            JsonHelper.putLongIfChanged(parent, "highScore", highScore, 0L)
            JsonHelper.putBooleanIfChanged(parent, "prizeGranted", isPrizeGranted, false)
        }
    }

    init {
        addChild(Football)
    }
}
