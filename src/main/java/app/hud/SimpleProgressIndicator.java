/*
 * Draws a horizontal progress bar as two colored quads: a background covering the control and a
 * progress quad inset by padding. Color and alpha setters write straight to the quads and skip
 * values that are already set. Padding and progress instead invalidate the control so onUpdate
 * recomputes the geometry.
 */
package app.hud;

import rs.core.MpLoggerKt;

import rs.lib.mp.pixi.ColorQuad;

public final class SimpleProgressIndicator extends Control {
    private final ColorQuad backgroundBar;
    private final ColorQuad progressBar;
    private float padding;
    private float progress;

    public SimpleProgressIndicator() {
        ColorQuad colorQuad = new ColorQuad();
        colorQuad.setColor(0xffffff);
        colorQuad.setSize(4, 4);
        backgroundBar = colorQuad;

        ColorQuad progressBarQuad = new ColorQuad();
        progressBarQuad.setColor(0x39ee04);
        progressBarQuad.setSize(4, 4);
        progressBar = progressBarQuad;

        padding = 2.0f;
        addChild(colorQuad);
        addChild(progressBarQuad);
        setSize(200.0f, 4.0f);
    }

    @Override
    protected void onUpdate() {
        // Progress is a percentage. For example, 50 on a 200 wide bar with padding 2 gives an
        // inner width of 200 * 0.5 - 4 = 96.
        float p = progress / 100.0f;
        backgroundBar.setWidth(getWidth());
        backgroundBar.setHeight(getHeight());
        progressBar.setX(padding);
        progressBar.setY(padding);
        // Clamped at zero so a small progress never produces a negative width.
        progressBar.setWidth(Math.max(0.0f, (getWidth() * p) - (padding * 2.0f)));
        progressBar.setHeight(getHeight() - (padding * 2.0f));
    }

    public final void setBackgroundAlpha(float value) {
        if (backgroundBar.getAlpha() == value) {
            return;
        }

        backgroundBar.setAlpha(value);
    }

    public final void setBackgroundColor(int value) {
        if (backgroundBar.getColor() == value) {
            return;
        }

        backgroundBar.setColor(value);
    }

    public final void setProgressAlpha(float value) {
        if (progressBar.getAlpha() == value) {
            return;
        }

        progressBar.setAlpha(value);
    }

    public final void setProgressColor(int value) {
        if (progressBar.getColor() == value) {
            return;
        }

        progressBar.setColor(value);
    }

    public final void setPadding(float value) {
        if (padding == value) {
            return;
        }

        padding = value;
        invalidate();
    }

    public final void setProgress(float value) {
        if (Float.isNaN(value)) {
            // NaN is logged and ignored, keeping the last progress.
            MpLoggerKt.severe("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
            return;
        }

        // Negative values become 0 and values above 100 become 100 before the redraw.
        float max = 0.0f;
        if (value >= 0.0f) {
            max = value;
        }

        progress = Math.min(max, 100.0f);
        invalidate();
    }
}
