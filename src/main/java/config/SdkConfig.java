package config;

/**
 * Build facts of a bundled SDK: its build id and type, version, package name, debug flag and API
 * key.
 */
public interface SdkConfig {
    String getBuildId();

    boolean isDebug();

    String getVersionName();

    String getPackageName();

    String getBuildType();

    String getApiKey();
}
