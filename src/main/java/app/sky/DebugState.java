/*
 * Mutable debug settings: an enable flag behind accessors, public feature flags and an update
 * delta. toString reports only all, size, mist and contextDelta, so enabled and extra never show
 * up in it.
 */
package app.sky;

import kotlin.text.StringsKt;

import scene.UpdateDelta;

public final class DebugState {

    public UpdateDelta contextDelta;

    private boolean enabled;
    public boolean all;
    public boolean size;
    public boolean mist;
    public boolean extra;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public String toString() {
        // trimIndent strips the shared leading spaces and the blank first and last lines, leaving
        // one name=value entry per line.
        return StringsKt.trimIndent("\n            all=" + all + "\n            size=" + size + "\n            mist=" + mist
                + "\n            contextDelta...\n            " + contextDelta + "\n            ");
    }


}
