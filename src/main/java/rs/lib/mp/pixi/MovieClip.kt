/*
 * Shows one texture region at a time from a fixed array of frames, starting with the first.
 * gotoFrame switches the shown frame and stops play. doFrameUpdate steps one frame per update only
 * while playing, wrapping past the last frame.
 */
package rs.lib.mp.pixi

/**
 * An empty array throws at construction, since frame 0 is read.
 */
class MovieClip(subTextures: Array<TextureRegion>) : SubTextureImage(subTextures[0]) {
    private val frames = subTextures
    private var currentFrame = 0
    private val frameStep = 1
    private val loop: Boolean = true
    private var playing: Boolean = false

    init {
        isFrameUpdateEnabled = true
    }

    fun getCurrentFrame(): Int {
        return currentFrame
    }

    @Suppress("unused")
    fun getFrameCount(): Int {
        return frames.size
    }

    @Suppress("unused")
    fun getSubTextures(): Array<TextureRegion> {
        return frames
    }

    /**
     * goes to frame invariant of steps and loop
     *
     * @param n 0 base
     */
    fun gotoFrame(n: Int) {
        playing = false
        // currentFrame keeps n as given, while the frame shown is n modulo the count. With 3
        // frames, gotoFrame(5) shows index 2 yet reports 5, and a negative n throws.
        currentFrame = n
        setSubTexture(frames[n % frames.size])
    }

    @Suppress("unused")
    fun stop() {
        playing = false
    }

    override fun doFrameUpdate() {
        if (!playing) return
        val i = currentFrame + frameStep
        currentFrame = i
        if (!loop && i >= frames.size) {
            if (i > frames.size - 1) {
                gotoFrame(frames.size - 1)
            }
            return
        }
        setSubTexture(frames[i % frames.size])
    }
}
