/*
 * Mutable box holding one string through a getter and setter; the text stays null until setText is
 * called.
 */
package state;

public final class TextHolder {
    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
