/*
 * Supplies fixed SDK settings through SdkConfig: every getter returns a literal, so build id,
 * version, package name, debug flag, build type and key never change at runtime.
 */
package resources;

import config.SdkConfig;

public final class PayConfig implements SdkConfig {
    @Override
    public String getBuildId() {
        return "ba7bf630-438a-11f1-8e4b-1b76dafce849";
    }

    @Override
    public boolean isDebug() {
        // Pairs with the "release" build type below, so callers see a non-debug release build.
        return false;
    }

    @Override
    public String getVersionName() {
        return "10.3.1";
    }

    @Override
    public String getPackageName() {
        return "ru.rustore.sdk.pay";
    }

    @Override
    public String getBuildType() {
        return "release";
    }

    @Override
    public String getApiKey() {
        return "YOUR_API_KEY";
    }
}
