package ads.core;

/**
 * A statistics event of an ad: the tracking URL that StatSender calls when the event happens.
 */
public abstract class Stat {
    public final String url;

    protected Stat(String url) {
        this.url = url;
    }
}
