/*
 * Chooses a ScaleFactor for the device. Desktops and devices reporting a dpi below 8 get a
 * breakpoint scale from the dp width. All other devices get the zoom scale from
 * ScaleFactorProvider.
 */
package app.hud;

import device.Device;

import app.display.ScaleFactor;
import app.display.ScaleFactorProvider;

import rs.lib.mp.pixi.DpiUtils;

import debug.DebugFlags;

public abstract class ScaleProvider {
    public abstract app.display.ScaleFactor getScale();

    public static final class DpiScaleProvider extends ScaleProvider {
        /**
         * Walks the DpiUtils breakpoints until the dp width falls below one or index 5 is reached.
         * With breakpoints 320 and 480, a 400 dp width stops at index 1 with ratio 400 / 480. If
         * no breakpoint exceeds the width and there are fewer than six, index ends at the
         * breakpoint count and the last breakpoint is the divisor.
         */
        private ScaleFactor computeDpiScale() {
            float dp = Device.INSTANCE.getDpWidth() * 1.0f;
            float bp = 1.0f;
            int breakpointCount = DpiUtils.INSTANCE.scales().length;
            int index;
            for (index = 0; index < breakpointCount; index++) {
                bp = DpiUtils.INSTANCE.scales()[index];
                if (dp < bp || index == 5) {
                    break;
                }
            }
            return new ScaleFactor(index, dp / bp);
        }

        @Override
        public ScaleFactor getScale() {
            // With the debug DPI check on, having no current scale is an error.
            if (DebugFlags.checkDpi && ScaleFactor.Companion.getCurrent() == null) {
                throw new IllegalStateException("MpDebug.DPI must be set");
            }
            return (Device.INSTANCE.isDesktop() || Device.INSTANCE.getDpi() < 8.0d)
                    ? computeDpiScale()
                    : ScaleFactorProvider.INSTANCE.computeZoomScale();
        }
    }
}
