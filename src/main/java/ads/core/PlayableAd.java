/*
 * Model for a playable ad: an ordered list of PlayableItems, a companion slot, a font image, a
 * video config and a play-button label. Instances come only from create.
 */
package ads.core;

import image.ImageData2;

import java.util.ArrayList;
import java.util.List;

public class PlayableAd extends AdBaseModel {
    private final List items = new ArrayList<>();
    private CompanionSlot companionSlot;
    private ImageData2 font;
    /**
     * This default holds until setPlayButtonText replaces it; the setter stores any value,
     * including null.
     */
    private String playButtonText = "Try to play";
    private VideoConfig videoConfig;

    private PlayableAd() {
    }

    public static PlayableAd create() {
        return new PlayableAd();
    }

    public void addItem(PlayableItem playableItem) {
        this.items.add(playableItem);
    }

    public CompanionSlot getCompanionSlot() {
        return this.companionSlot;
    }

    public ImageData2 getFont() {
        return this.font;
    }

    public String getPlayButtonText() {
        return this.playButtonText;
    }

    public List getItems() {
        // Builds a fresh copy on each call, so callers cannot add to or remove from the ad's own
        // list through it.
        return new ArrayList(this.items);
    }

    public VideoConfig getVideoConfig() {
        return this.videoConfig;
    }

    public void setCompanionSlot(CompanionSlot companionSlot) {
        this.companionSlot = companionSlot;
    }

    public void setFont(ImageData2 font) {
        this.font = font;
    }

    public void setPlayButtonText(String playButtonText) {
        this.playButtonText = playButtonText;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }
}
