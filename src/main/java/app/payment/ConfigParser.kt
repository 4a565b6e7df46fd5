package app.payment

import org.json.JSONObject

/**
 * Reads the string values of the {@code config} object of a JSON response.
 *
 * A missing {@code config} object gives an empty map; a failure is logged
 * and also gives an empty map.
 */
class ConfigParser(
    private val logger: ErrorLogger,
) {

    fun parseConfig(json: JSONObject): Map<String, String> {
        try {
            // A missing key is a normal case and returns an empty map without logging.
            if (!json.has("config")) {
                return emptyMap()
            }
            val configObject: JSONObject = json.getJSONObject("config")
            val keys: Iterator<String> = configObject.keys()
            var parts: LinkedHashMap<String, String> = LinkedHashMap()
            while (keys.hasNext()) {
                val key: String = keys.next()
                // getString fails when a value is absent; that failure, like any other, is caught
                // below, so one bad entry empties the whole result rather than being skipped.
                val value: String = configObject.getString(key)
                parts[key] = value
            }
            // The result is copied into a read-only map that keeps the JSON key order.
            return parts.toMap()
        } catch (throwable: Throwable) {
            logger.error(throwable)
            return emptyMap()
        }
    }
}
