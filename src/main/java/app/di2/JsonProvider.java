package app.di2;

import inject.Checks;
import inject.Factory;

import kotlinx.serialization.json.v_2;

/**
 * Factory returning a Json instance built with JsonConfig. AppComponent wraps it in a scoped
 * provider, so get() runs once per component.
 */
public final class JsonProvider implements Factory {

    public abstract static class JsonHolder {
        public static final JsonProvider INSTANCE = new JsonProvider();
    }

    @Override
    public Object get() {
        return Checks.fromProvides(v_2.b(null, JsonConfig.INSTANCE, 1, null));
    }
}
