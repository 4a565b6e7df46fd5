/*
 * Command that shows the creature and loops a standing animation on track 0. It uses "stand" when
 * the skeleton has that animation and falls back to "walk/stay" otherwise.
 */
package actor.command;

import app.command.Command;
import landscape.spine.AnimationParams;

public final class StayCommand extends Command {
    private final boolean infinite;
    private final String label;

    public StayCommand(boolean infinite) {
        this.infinite = infinite;
        this.label = "stay(infinite=" + infinite + ")";
    }

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        getCreature().getDisplayObject().setVisible(true);
        String str = "walk/stay";
        if (getCreature().getSpineObject().getState().hasAnimation("stand")) {
            str = "stand";
        }
        getCreature().getAnimationTrack().setAnimation(0, new AnimationParams(str, true, false, false, Float.NaN, 0.0f, 1.0f, false, false));
        // A non-infinite stay finishes right after the animation is set. An infinite one never
        // finishes by itself, because update does nothing.
        if (!this.infinite) {
            finish();
        }
    }

    @Override
    public void update(float deltaTime) {
    }
}
