package options;

/** A wallpaper setting that is on or off; a part that is shown (the weather inspector) is on when visible. */
public class WallpaperFlag {
    private boolean enabled;

    public WallpaperFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isVisible() {
        return enabled;
    }

    public void setVisible(boolean value) {
        enabled = value;
    }
}
