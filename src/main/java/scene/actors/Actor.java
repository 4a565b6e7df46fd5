/*
 * Abstract base holding a name, a texture region, an x and y position and a depth, all settable
 * directly except the name. Subclasses supply update.
 */
package scene.actors;

import rs.lib.mp.pixi.TextureRegion;

public abstract class Actor {
    private String name;
    public TextureRegion displayObject;
    public float positionX;
    public float positionY;
    public float depth;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public abstract void update();
}
