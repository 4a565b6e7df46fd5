/*
 * A small interactive Animal on the spawner's arena, using the mouse skeleton at 0.3 scale with a
 * run pose and turning disabled; it stays hidden until loading finishes.
 */
package village.mouse

import animal.Animal

class Mouse(
    part: MouseSpawner
) : Animal(part.landscape8) {
    init {
        name = "mouse"
        isInteractive = true
        prefix = "mouse"
        label = prefix
        slotNames = arrayOf(
            "mouse.skel"
        )
        scale = 0.3f
        poseAnimation = "run"
        isDirty = true

        // animation setup
        stride = 80f
        gaitRun.scale = 7f

        setCanTurn(false)
    }

    override fun onLoaded() {
        isVisible = true
    }

    companion object
}
