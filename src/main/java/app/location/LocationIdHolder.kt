/*
 * Holds one location id, read from and written to JSON under the "locationId" key, and checks that
 * calls run on the main thread.
 */
package app.location

import app.thread.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

class LocationIdHolder {
    private var restoring = false

    private var locationId: String? = null

    fun getLocationId() = locationId

    private fun ensureInitialized() {
        if (restoring) {
            return
        }

        Clock.mainThread.checkThread()
    }

    fun loadFromJson(data: JsonObject?): Boolean {
        if (data == null) {
            return false
        }

        // While restoring is true, every ensureInitialized call returns early, so loading never
        // checks the thread.
        restoring = true

        ensureInitialized()

        setLocationId(JsonHelper.getString(data, "locationId"))

        restoring = false

        return true
    }

    fun setLocationId(locationId: String?) {
        this.locationId = locationId

        ensureInitialized()
    }

    fun writeToJson(parent: MutableMap<String, JsonElement>) {
        ensureInitialized()

        JsonHelper.putString(parent, "locationId", this.locationId)
    }
}
