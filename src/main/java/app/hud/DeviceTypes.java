/*
 * Classifies the device as TV, phone or tablet from a pixel size and the device densities.
 */
package app.hud;

import device.Device;

public abstract class DeviceTypes {
    public static DeviceType getDeviceType(boolean forMpInfo, int width, int height) {
        Device device = Device.INSTANCE;
        if (device.isTv()) {
            return DeviceType.TV;
        }

        // forMpInfo chooses which density divides the width and which divides the height.
        float density = forMpInfo ? device.getDensityX() : device.getDensityY();
        float density2 = forMpInfo ? device.getDensityY() : device.getDensityX();
        // Pixels become dp at 160 per inch. For example, 1200 px at density 320 is 600 dp, and a
        // side under 600 dp means phone.
        float w = (width / density) * 160.0f;
        float h = (height / density2) * 160.0f;

        return w < 600.0f || h < 600.0f ? DeviceType.PHONE : DeviceType.TABLET;
    }
}
