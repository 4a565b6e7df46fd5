/*
 * Ad model carrying a second title, a second description and a refresh interval; instances come
 * only from create.
 */
package ads.core;

public class RefreshConfig extends AdBaseModel {
    private String description2;
    /**
     * Defaults to 60; setRefreshInterval stores any value, including zero or negatives, without
     * checking.
     */
    private int refreshInterval = 60;
    private String title2;

    private RefreshConfig() {
    }

    public static RefreshConfig create() {
        return new RefreshConfig();
    }

    public String getDescription2() {
        return this.description2;
    }

    public String getTitle2() {
        return this.title2;
    }

    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
