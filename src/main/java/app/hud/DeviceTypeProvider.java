/*
 * Exposes the current device classification through a single getter.
 */
package app.hud;

public interface DeviceTypeProvider {
    DeviceType getDeviceType();
}
