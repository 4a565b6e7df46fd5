/*
 * Holds the data for one ad: its text, links, images, size, display flags and an ad slot
 * reference, all set and read through plain accessors. Subclasses inherit the protected fields and
 * may write them directly. Only getActionLabel computes anything, choosing a default label from
 * the media type. Each instance creates its own stats and settings objects once, and their getters
 * always hand back those same objects. No setter checks its argument, so null, empty or
 * out-of-range values are stored as given.
 */
package ads.core;

import image.ImageData2;
import com.my.target.c_2;

public abstract class NapTask {
    /**
     * Most text fields start as an empty string, so their getters return "" rather than null until
     * a setter passes null. Category, clickUrl, trackingUrl, storeId, actionLabel and deepLink
     * have no initializer and start as null. The numeric fields start at zero.
     */
    protected String advertiser = "";
    protected float aspectRatio;
    /**
     * Starts as AdFormat.DEFAULT; setAdFormat also stores null without complaint.
     */
    protected AdFormat adFormat = AdFormat.DEFAULT;
    protected c_2 adSlot;
    protected boolean autoPlay = false;
    protected String buttonLabel = "";
    protected String category;
    protected int closeDelay;
    protected String clickUrl;
    protected String description = "";
    protected String disclaimer = "";
    protected int height;
    protected boolean hasEndCard = false;
    protected ImageData2 iconImage;
    protected ImageData2 mainImage;
    protected String landingUrl = "";
    /**
     * Because the default is "web", getActionLabel returns "Visit" until the media type is set to
     * exactly "store".
     */
    protected String mediaType = "web";
    /**
     * Null here means getActionLabel derives its label on each call; the derived value is never
     * written back to this field.
     */
    protected String actionLabel;
    protected String packageName = "";
    protected float rating;
    protected String trackingUrl;
    protected String shortDescription = "";
    protected String storeId;
    protected String title = "";
    protected String trackingTag = "";
    protected int width;
    protected ViewConfig viewConfig;
    protected String promoText = "";
    private String deepLink;
    /**
     * Both objects are created once per ad and are final, so every call to getStats or getSettings
     * returns the same instance for the life of this ad.
     */
    private final Coupon stats = Coupon.newInstance();
    private final SettingsHolder settings = SettingsHolder.newInstance();
    /**
     * Protected, so subclasses can change it without calling setFinished. By contrast, visible is
     * private, starts true, and changes only through setVisible.
     */
    protected boolean finished = false;
    private boolean visible = true;

    public void setAdSlot(c_2 adSlot) {
        this.adSlot = adSlot;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setHasEndCard(boolean hasEndCard) {
        this.hasEndCard = hasEndCard;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setTrackingTag(String trackingTag) {
        this.trackingTag = trackingTag;
    }

    public void setAdFormat(AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    // Without an explicit label, store ads say "Install" and everything else "Visit".
    public String getActionLabel() {
        // The label is copied into a local variable so the fallback never overwrites the field.
        // Calling setActionLabel(null) later restores the fallback. An empty-string label is not
        // null, so it is returned as is.
        String actionLabel = this.actionLabel;
        if (actionLabel == null) {
            // Calling equals on the literal keeps a null mediaType safe: it yields "Visit". The
            // match is case-sensitive, so mediaType "Store" also gives "Visit", while "store"
            // gives "Install".
            actionLabel = "store".equals(this.mediaType) ? "Install" : "Visit";
        }
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    /**
     * Aspect ratio is stored apart from width and height. Setting either dimension leaves it
     * unchanged, and nothing here derives one value from the others.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }


    public void setHeight(int height) {
        this.height = height;
    }

    public SettingsHolder getSettings() {
        return this.settings;
    }

    public void setIconImage(ImageData2 iconImage) {
        this.iconImage = iconImage;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setMainImage(ImageData2 mainImage) {
        this.mainImage = mainImage;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public c_2 getAdSlot() {
        return this.adSlot;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getLandingUrl() {
        return this.landingUrl;
    }

    public void setViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean getFinished() {
        return this.finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Defaults to 0 until setCloseDelay is called. Negative values are stored as given.
     */
    public int getCloseDelay() {
        return this.closeDelay;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getTrackingTag() {
        return this.trackingTag;
    }

    /**
     * The rating is kept exactly as given, with no clamping to any range.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public AdFormat getAdFormat() {
        return this.adFormat;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTrackingUrl() {
        return this.trackingUrl;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    public String getAdvertiser() {
        return this.advertiser;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getButtonLabel() {
        return this.buttonLabel;
    }

    public void setCloseDelay(int closeDelay) {
        this.closeDelay = closeDelay;
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean getHasEndCard() {
        return this.hasEndCard;
    }

    public int getHeight() {
        return this.height;
    }

    public ImageData2 getIconImage() {
        return this.iconImage;
    }

    public String getDisclaimer() {
        return this.disclaimer;
    }

    public ImageData2 getMainImage() {
        return this.mainImage;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public ViewConfig getViewConfig() {
        return this.viewConfig;
    }

    public boolean getAutoPlay() {
        return this.autoPlay;
    }

    /**
     * Returns null until setDeepLink has been called.
     */
    public String getDeepLink() {
        return this.deepLink;
    }

    public float getRating() {
        return this.rating;
    }

    public Coupon getStats() {
        return this.stats;
    }

    public String getShortDescription() {
        return this.shortDescription;
    }

    public String getDescription() {
        return this.description;
    }

    public String getStoreId() {
        return this.storeId;
    }

    public String getPromoText() {
        return this.promoText;
    }

    public String getCategory() {
        return this.category;
    }
}
