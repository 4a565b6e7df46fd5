package app.di2

import kotlinx.serialization.json.JsonBuilder

object JsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        // Applies fixed settings to the builder; the members h and g are used as they stand.
        builder.h(true)
        builder.g(false)
    }
}
