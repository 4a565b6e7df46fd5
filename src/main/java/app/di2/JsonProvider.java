/*
 * Factory that builds a kotlinx Json instance from Json.Default with JsonConfig applied and passes
 * it through Checks.fromProvides. JsonHolder keeps the single shared factory that AppComponent
 * wraps.
 */
package app.di2;

import inject.Checks;
import inject.Factory;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public final class JsonProvider implements Factory {

    public abstract static class JsonHolder {
        public static final JsonProvider INSTANCE = new JsonProvider();
    }

    @Override
    public Object get() {
        return Checks.fromProvides(JsonKt.Json(Json.Default, JsonConfig.INSTANCE));
    }
}
