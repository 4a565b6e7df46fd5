package locale

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads a locale's texts (a JSON object of key to text) from the raw resource the provider names. */
object LocaleLoader {
    /** Names the raw resource holding a locale's texts; null when the locale has none of its own. */
    abstract class ResourceProvider {
        abstract fun getDefaultResourceId(): Int

        abstract fun getResourceId(locale: String): Int?
    }

    @JvmStatic
    fun load(context: Context, provider: ResourceProvider, locale: String?): Map<String, String> {
        val id = locale?.let { provider.getResourceId(it) } ?: provider.getDefaultResourceId()
        val text = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        val json = Json.parseToJsonElement(text) as? JsonObject ?: return emptyMap()
        return json.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.content?.let { key to it } }.toMap()
    }
}
