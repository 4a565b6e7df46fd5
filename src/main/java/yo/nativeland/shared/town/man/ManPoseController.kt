package yo.nativeland.shared.town.man

/**
 * A man's pose: the pose played ("Front" faces the viewer), the animation's style and whether the
 * man is drawn mirrored; [mirrorLocked] keeps the mirror as it is.
 */
class ManPoseController(private val man: Man) {
    var pose: String? = null
        private set
    var mirrorLocked = false
    private val controller = Controller()

    fun play(name: String) {
        pose = name
    }

    fun setMirrored(value: Boolean) {
        if (mirrorLocked) return
        man.isFlipX = value
    }

    fun getController(): Controller = controller

    class Controller {
        private val animation = Animation()

        fun getAnimation(): Animation = animation
    }

    class Animation {
        var styleName = "default"
            private set

        fun setStyle(value: String) {
            styleName = value
        }
    }
}
