/*
 * Mutable set of theme colors, an opacity value and a font image, with a plain getter and setter
 * for each field. Colors are packed ARGB ints as used by android.graphics.Color. Every field
 * except the font starts with a built-in default, so a fresh instance is usable as is.
 */
package ads.core;

import image.ImageData2;

public class ThemeStyle {
    /**
     * Fields are public, so callers can bypass the setters, and no setter checks its input.
     */
    public int accentColor = -16746839;

    /**
     * -16777216 is 0xFF000000, opaque black.
     */
    public int backgroundColor = -16777216;

    /**
     * -1 is 0xFFFFFFFF, opaque white.
     */
    public int borderColor = -1;

    /**
     * Starts null, so readers must handle a theme with no font.
     */
    public ImageData2 font;

    public int highlightColor = -1;

    public int overlayColor = -16777216;

    /**
     * Defaults to one half; setOpacity accepts any float, with no clamp to a 0 to 1 range.
     */
    public float opacity = 0.5f;

    public int iconColor = -1;

    public int primaryColor = -16733198;

    public int subtextColor = -11176784;

    public int textColor = -1;

    /**
     * Same as the implicit no-arg constructor: a new instance holding the defaults.
     */
    public static ThemeStyle create() {
        return new ThemeStyle();
    }

    public int getAccentColor() {
        return this.accentColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public ImageData2 getFont() {
        return this.font;
    }

    public int getHighlightColor() {
        return this.highlightColor;
    }

    public int getIconColor() {
        return this.iconColor;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public int getOverlayColor() {
        return this.overlayColor;
    }

    public int getPrimaryColor() {
        return this.primaryColor;
    }

    public int getSubtextColor() {
        return this.subtextColor;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setFont(ImageData2 font) {
        this.font = font;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSubtextColor(int subtextColor) {
        this.subtextColor = subtextColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
