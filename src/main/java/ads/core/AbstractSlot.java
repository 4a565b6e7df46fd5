/*
 * Base for slots that store a ChickenScript owner; each subclass supplies the view type.
 */
package ads.core;

public abstract class AbstractSlot {
    public ChickenScript owner;

    public abstract int getViewType();

    public void setOwner(ChickenScript owner) {
        this.owner = owner;
    }

    public ChickenScript getOwner() {
        return this.owner;
    }
}
