/*
 * Subclass that passes a string and a float straight to SeasonalLandscapePart and adds nothing
 * else.
 */
package text;

import app.season.landscape.SeasonalLandscapePart;

public final class NamedSize extends SeasonalLandscapePart {
    public NamedSize(String str, float value) {
        super(str, value);
    }
}
