package sound

/**
 * One sound of a [SoundManager]. [play] starts a stream with the handle's volume, pan and loop count
 * (-1 loops forever); the stream is stopped by [stop], paused and resumed by [setPlaying].
 */
class AudioHandle(val manager: SoundManager, val path: String) {
    /** The SoundPool id of the loaded file; 0 when it could not be loaded. */
    internal var soundId = 0
    private var streamId = 0

    var name: String = path
        private set
    var volume = 1f
        private set
    /** -1 left .. 1 right. */
    var pan = 0f
        private set
    var loops = 0
        private set
    var isMuted = false
        private set
    var isPlaying = false
        private set
    var isDisposed = false
        private set

    /** Loads the file now if it is not loaded yet, so that the first play starts at once. */
    fun prepare() {
        if (soundId == 0) soundId = manager.loadSoundId(path)
    }

    fun setName(name: String) {
        this.name = name
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        applyVolume()
    }

    fun setPan(pan: Float) {
        this.pan = pan
        applyVolume()
    }

    fun setLoops(loops: Int) {
        this.loops = loops
        if (streamId != 0) manager.requireSoundPool().setLoop(streamId, loops)
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
        applyVolume()
    }

    fun play() {
        if (isDisposed) return
        stop()
        isPlaying = true
        if (soundId == 0) return
        val (left, right) = channelVolumes()
        streamId = manager.requireSoundPool().play(soundId, left, right, 1, loops, 1f)
    }

    /** Pauses (false) or resumes (true) the stream started by [play]. */
    fun setPlaying(playing: Boolean) {
        if (streamId == 0) return
        if (playing) manager.requireSoundPool().resume(streamId) else manager.requireSoundPool().pause(streamId)
    }

    /** Plays the sound when enabled and not yet playing; stops it when disabled. */
    fun setEnabled(enabled: Boolean) {
        if (enabled == isPlaying) return
        if (enabled) play() else stop()
    }

    /** Loads the file at [path] into this handle in place of its sound; a playing sound goes on
     * with the new file. */
    fun setSound(path: String) {
        if (isDisposed) return
        val playing = isPlaying
        stop()
        if (soundId != 0 && !manager.isDisposed) manager.requireSoundPool().unload(soundId)
        soundId = manager.loadSoundId(path)
        name = path
        if (playing) play()
    }

    fun stop() {
        isPlaying = false
        if (streamId == 0) return
        manager.requireSoundPool().stop(streamId)
        streamId = 0
    }

    fun dispose() {
        if (isDisposed) return
        stop()
        if (soundId != 0 && !manager.isDisposed) manager.requireSoundPool().unload(soundId)
        soundId = 0
        isDisposed = true
        manager.remove(this)
    }

    internal fun applyVolume() {
        if (streamId == 0) return
        val (left, right) = channelVolumes()
        manager.requireSoundPool().setVolume(streamId, left, right)
    }

    /** Volume of each channel: the handle's and its manager's volume, split by pan. */
    private fun channelVolumes(): Pair<Float, Float> {
        if (isMuted || manager.isMuted) return 0f to 0f
        val v = (volume * gain * manager.volume).coerceIn(0f, 1f)
        val p = pan.coerceIn(-1f, 1f)
        return v * (if (p > 0f) 1f - p else 1f) to v * (if (p < 0f) 1f + p else 1f)
    }

    /** Rewinds the sound: a playing one stops, so the next play starts from the top. */
    fun reset() = stop()

    /** Loads the file now, so that the first play starts at once. */
    fun load() = prepare()

    fun release() = dispose()

    /** A factor on [volume], 0..1. */
    var gain = 1f
        private set

    fun setGain(gain: Float) {
        this.gain = gain
        applyVolume()
    }

    /** Sends the volume, pan and gain set so far to the playing stream. */
    fun apply() = applyVolume()

    /** Pauses the sound (true), or plays it, from where it paused, or from the top when it was not playing. */
    fun setPaused(paused: Boolean) {
        if (paused) setPlaying(false) else if (isPlaying) setPlaying(true) else play()
    }
}
