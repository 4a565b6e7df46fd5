package dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import panel.ActionsPanel;

/**
 * A dialog that introduces a new feature: its texts, image, an optional check box and one action
 * button. The platform's dialog (doShow, doClose) shows what the controller holds; the action and
 * the cancel callback are the caller's. It is also the action guides' panel (ActionsPanel): the
 * label is its caption, the subtitle its description, the button its action.
 */
public abstract class NewFeatureController implements ActionsPanel {
    private String caption;
    private String title;
    private String description;
    private String summary;
    private boolean checkboxVisible;
    private boolean checkboxChecked;
    private String checkboxText;
    private String buttonText;
    private String imageName;
    private String imageId;
    private String imageBaseUrl;
    private Function0<Unit> onAction;
    private Function0<Unit> onCancel;
    private Function0<Unit> onDismiss;
    private Function0<Unit> onOffer;
    private boolean closed;
    private long showTime;

    protected abstract void doShow();

    protected abstract void doClose();

    public void show() {
        closed = false;
        doShow();
    }

    /** Closes the dialog from the program's side; its cancel and dismiss callbacks do not run. */
    public void close() {
        if (closed) return;
        closed = true;
        doClose();
    }

    public boolean isClosed() {
        return closed;
    }

    /** The button (or the image) was pressed. */
    public void onAction() {
        if (onAction != null) onAction.invoke();
    }

    /** The user closed the dialog: the offer was made (the check box holds its answer), then the dismiss callback. */
    public void handleDismiss() {
        closed = true;
        if (onOffer != null) onOffer.invoke();
        if (onDismiss != null) onDismiss.invoke();
    }

    public String getCaption() { return caption; }
    public void setCaption(String value) { caption = value; }
    public String getTitle() { return title; }
    public void setTitle(String value) { title = value; }
    public String getDescription() { return description; }
    public void setDescription(String value) { description = value; }
    public String getSummary() { return summary; }
    public void setSummary(String value) { summary = value; }
    public boolean isCheckboxVisible() { return checkboxVisible; }
    public void setCheckboxVisible(boolean value) { checkboxVisible = value; }
    public boolean isCheckboxChecked() { return checkboxChecked; }
    public void setCheckboxChecked(boolean value) { checkboxChecked = value; }
    public String getCheckboxText() { return checkboxText; }
    public void setCheckboxText(String value) { checkboxText = value; }
    public String getButtonText() { return buttonText; }
    public void setButtonText(String value) { buttonText = value; }
    /** A drawable of the program's, shown at once (and while the remote image loads). */
    public String getImageName() { return imageName; }
    public void setImageName(String value) { imageName = value; }
    /** A remote image, {@link #getImageBaseUrl()}/id.jpg. */
    public String getImageId() { return imageId; }
    public void setImageId(String value) { imageId = value; }
    public String getImageBaseUrl() { return imageBaseUrl; }
    public void setImageBaseUrl(String value) { imageBaseUrl = value; }
    public void setOnAction(Function0<Unit> value) { onAction = value; }
    public Function0<Unit> getOnCancel() { return onCancel; }
    public void setOnCancel(Function0<Unit> value) { onCancel = value; }
    public void setOnDismiss(Function0<Unit> value) { onDismiss = value; }
    public long getShowTime() { return showTime; }
    public void setShowTime(long value) { showTime = value; }

    /** ActionsPanel: the label is the caption. */
    @Override public void setLabel(String text) { caption = text; }
    /** ActionsPanel: the subtitle is the description. */
    @Override public void setSubtitle(String text) { description = text; }
    /** ActionsPanel: the picture is url/lang.jpg, the panel's picture in that language. */
    @Override public void setLink(String url, String lang) { imageBaseUrl = url; imageId = lang; }
    /** ActionsPanel: a style names a look of the panel; the dialog has one. */
    @Override public void setStyle(String style) { }
    /** ActionsPanel: the id names the panel to analytics; the dialog shows nothing of it. */
    @Override public void setId(String id) { }
    /** ActionsPanel: the check box's state. */
    @Override public boolean isChecked() { return checkboxChecked; }
    /** ActionsPanel: runs when the user has closed the panel, before the close action. */
    @Override public void setOnOffer(Function0<Unit> action) { onOffer = action; }
    /** ActionsPanel: the button's action. */
    @Override public void setOnAccept(Function0<Unit> action) { onAction = action; }
    /** ActionsPanel: runs when the user has closed the panel, by its button or not. */
    @Override public void setOnClose(Function0<Unit> action) { onDismiss = action; }
    /** ActionsPanel: the program closes the panel; no callback runs. */
    @Override public void hide() { close(); }
}
