package sound

import android.media.AudioAttributes
import android.media.SoundPool
import app.system.SystemContext
import rs.core.severe

/**
 * A group of sounds played through one android.media.SoundPool: the window's manager, or a pool a
 * scene or sound controller owns. Volume and mute of a manager apply to every sound it loaded.
 * Sound files are read from the application's assets under "sounds/"; a path without an extension
 * names an .ogg file.
 */
class SoundManager {
    private val sounds = ArrayList<AudioHandle>()
    private val oneShots = HashMap<String, AudioHandle>()
    // Written on the playing thread and read by the pool's load listener
    private val pendingPlays = java.util.concurrent.ConcurrentHashMap<Int, AudioHandle>()

    /** Volume applied to every sound of this manager, 0..1. */
    var volume = 1f
        private set

    var isMuted = false
        private set

    var isDisposed = false
        private set

    private var soundPool: SoundPool? = null

    internal fun requireSoundPool(): SoundPool {
        check(!isDisposed) { "SoundManager is disposed" }
        return soundPool ?: SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .build()
            .also {
                it.setOnLoadCompleteListener { _, sampleId, status ->
                    val handle = pendingPlays.remove(sampleId)
                    if (status == 0 && handle != null) handle.play()
                }
                soundPool = it
            }
    }

    /** Loads the sound at [path] (e.g. "village/cat_fight.ogg"); a file that can't be read gives a
     * handle that plays nothing. */
    fun load(path: String): AudioHandle {
        val handle = AudioHandle(this, path)
        handle.soundId = loadSoundId(path)
        sounds.add(handle)
        return handle
    }

    /** The SoundPool id of the file at [path]; 0 when it can't be read. */
    internal fun loadSoundId(path: String): Int {
        val assetPath = "sounds/" + if (path.substringAfterLast('/').contains('.')) path else "$path.ogg"
        try {
            SystemContext.requireInstance().appContext.assets.openFd(assetPath).use { fd ->
                return requireSoundPool().load(fd, 1)
            }
        } catch (e: Exception) {
            severe("SoundManager.load() can't read $assetPath, $e")
        }
        return 0
    }

    /**
     * Plays the sound at [path] once (plus [loops] repeats) at volume [vol], panned by [pan] (-1
     * left .. 1 right). The sound is loaded on its first play and kept for the next ones.
     */
    fun play(path: String, vol: Float, pan: Float, loops: Int) {
        val isNew = !oneShots.containsKey(path)
        val handle = oneShots.getOrPut(path) { load(path) }
        handle.setVolume(vol)
        handle.setPan(pan)
        handle.setLoops(loops)
        if (isNew && handle.soundId != 0) {
            pendingPlays[handle.soundId] = handle
        } else {
            handle.play()
        }
    }

    /** Plays the sound at [path] once at volume [vol], panned by [pan]. */
    fun playSound(path: String, vol: Float, pan: Float) = play(path, vol, pan, 0)

    fun play(path: String, vol: Float, pan: Float) = play(path, vol, pan, 0)

    fun setVolume(volume: Float) {
        this.volume = volume
        for (sound in sounds) sound.applyVolume()
    }

    fun setMuted(muted: Boolean) {
        if (isMuted == muted) return
        isMuted = muted
        for (sound in sounds) sound.applyVolume()
    }

    fun stopAll() {
        pendingPlays.clear()
        for (sound in sounds.toList()) sound.stop()
    }

    internal fun remove(handle: AudioHandle) {
        sounds.remove(handle)
        oneShots.values.remove(handle)
        pendingPlays.values.remove(handle)
    }

    /** Stops and unloads every sound and releases the SoundPool. */
    fun dispose() {
        if (isDisposed) return
        for (sound in sounds.toList()) sound.dispose()
        sounds.clear()
        oneShots.clear()
        pendingPlays.clear()
        soundPool?.release()
        soundPool = null
        isDisposed = true
    }

    fun release() = dispose()

    companion object {
        const val MAX_STREAMS = 8

        /** Loads the sound at [path] into the landscape's sound manager (made on the first load). */
        @JvmStatic
        fun load(context: id.LandscapeContext, path: String): AudioHandle =
            (context.soundManager ?: SoundManager().also { context.soundManager = it }).load(path)

        /** A loop of [manager]: the sound at [path], repeated until stopped or paused. */
        @JvmStatic
        fun create(manager: SoundManager, path: String): AudioHandle = manager.load(path).also { it.setLoops(-1) }
    }

    fun createSound(path: String): AudioHandle = load(path)

    /** The sound at [path], loaded into this manager. */
    fun getSound(path: String): AudioHandle = load(path)

    fun loadAudio(path: String): AudioHandle = load(path)
}
