/*
 * The options group "weather", whose JSON is read and written entirely by WeatherStore.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import weather.WeatherStore

object WeatherOptions : OptionsGroup("weather") {

    private val weatherListener = WeatherListener()

    private class WeatherListener : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }


    override fun doReadJson(json: JsonObject?) {
        WeatherStore.readJson(json)
        // Subscribes after reading, so any later WeatherStore change validates and saves the
        // options.
        WeatherStore.observe.add(weatherListener)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherStore.writeJson(parent)
    }
}
