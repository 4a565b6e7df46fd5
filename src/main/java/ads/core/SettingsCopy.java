/*
 * Ad model built by copying selected fields from a SettingsModel, plus its own enabled flag.
 */
package ads.core;

public class SettingsCopy extends AdBaseModel {

    private boolean enabled;

    private SettingsCopy() {
        this.adFormat = AdFormat.SETTINGS;
    }

    public static SettingsCopy copyOf(SettingsModel settingsCopy) {
        SettingsCopy copy = new SettingsCopy();

        copy.disclaimer = settingsCopy.disclaimer;
        copy.actionLabel = settingsCopy.actionLabel;
        copy.mediaType = settingsCopy.mediaType;
        copy.category = settingsCopy.category;
        copy.clickUrl = settingsCopy.clickUrl;
        copy.autoPlay = settingsCopy.autoPlay;
        copy.finished = settingsCopy.finished;
        copy.trackingUrl = settingsCopy.trackingUrl;
        // Replaces the SETTINGS format set by the constructor with the source's format.
        copy.adFormat = settingsCopy.adFormat;
        copy.rating = settingsCopy.rating;
        copy.closeDelay = settingsCopy.closeDelay;
        copy.buttonLabel = settingsCopy.buttonLabel;
        copy.trackingTag = settingsCopy.trackingTag;
        // Assignment copies references, so object fields are shared with the source; enabled is
        // not copied and stays false.
        copy.shortDescription = settingsCopy.shortDescription;

        return copy;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
