package app.di2

import kotlinx.serialization.json.JsonBuilder

object JsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        // Applies fixed settings to the builder (minified in the tree as h(true) and g(false); which options those were is a guess).
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
    }
}
