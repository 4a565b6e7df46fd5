package weather2

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.ImageFactory
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureTask

/**
 * Owns the shared weather textures and sprite trees, loaded together by one composite task.
 */
class WeatherTextureRepo(private val renderer: GlRenderStage) {

    /**
     * The composite task and every lateinit field are created together on the first read of
     * loadTask.
     */
    private val loadTaskLazy = lazy { buildRepoTasks(this) }

    val loadTask: CompositeTask
        get() = loadTaskLazy.value

    lateinit var skyAtlasTask: TextureAtlasLoadTask

    lateinit var overcastTextureTask: TextureTask

    lateinit var starTextureTask: TextureTask

    lateinit var waveTextureTask: TextureTask

    lateinit var rainTextureTask: TextureTask

    lateinit var snowTextureTask: TextureTask

    lateinit var rainbowTextureTask: TextureTask

    lateinit var landscapeShareTask: rs.lib.mp.pixi.RendererTask

    lateinit var aircraftsTask: rs.lib.mp.pixi.RendererTask

    /** The shared atlas of the weather's pictures, looked up by key. */
    fun getDefaultPack(): TextureAtlasLoadTask = skyAtlasTask

    /** The landscapes' common sprite tree task (landscape_share); its drawer is the tree once loaded. */
    fun getCommonTextures(): rs.lib.mp.pixi.RendererTask = landscapeShareTask

    /** An image of the named region of the sky atlas; null until it is loaded or when absent. */
    operator fun get(name: String): rs.lib.mp.pixi.SubTextureImage? {
        // Reading loadTask builds the tasks, so skyAtlasTask is set.
        if (!loadTask.isSuccess) return null
        val region = skyAtlasTask.atlas?.getTextureRegion(name) ?: return null
        return rs.lib.mp.pixi.SubTextureImage(region)
    }

    fun dispose() {
        // The textures exist only after a successful load; on failure or before loading nothing is
        // released here. Reading loadTask here builds the tasks if they were never requested.
        if (!loadTask.isSuccess) return
        skyAtlasTask.dispose()
        // Each texture is released before its task is disposed, while requireTexture can still
        // return it.
        overcastTextureTask.requireTexture().release()
        overcastTextureTask.dispose()
        starTextureTask.requireTexture().release()
        starTextureTask.dispose()
        waveTextureTask.requireTexture().release()
        waveTextureTask.dispose()
        rainTextureTask.requireTexture().release()
        rainTextureTask.dispose()
        snowTextureTask.requireTexture().release()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.requireTexture().release()
        rainbowTextureTask.dispose()
        loadTask.dispose()
    }

    private fun buildRepoTasks(repo: WeatherTextureRepo): CompositeTask {
        val load: CompositeTask = CompositeTask()
        load.name = "YCoreTextureRepo"

        // The trailing number passed to the atlas and sprite tree tasks is the same value 4 in all
        // three.
        val skyTask: TextureAtlasLoadTask = TextureAtlasLoadTask(repo.renderer, "landscape/sky" + "/sky", 4)
        load.add(skyTask)
        repo.skyAtlasTask = skyTask

        val task: SpriteTreeDiskLoadTask = SpriteTreeDiskLoadTask(
            repo.renderer,
            "landscape/share" + "/landscape_share",
            4
        )
        load.add(task)
        repo.landscapeShareTask = task

        val aircraftsTask: SpriteTreeDiskLoadTask = SpriteTreeDiskLoadTask(
            repo.renderer,
            "landscape/share" + "/aircrafts",
            4
        )
        load.add(aircraftsTask)
        repo.aircraftsTask = aircraftsTask

        val overcastTask: TextureTask = ImageFactory.createImageFromPath(repo.renderer, "landscape/sky" + "/oc1.png")
        // Each texture gets its own MpTexture flags (filtering, mipmaps, wrapping), so the values
        // differ between overcast, star, wave, rain, snow and rainbow.
        overcastTask.flags = 34
        load.add(overcastTask)
        repo.overcastTextureTask = overcastTask

        val starTask: TextureTask = ImageFactory.createImageFromPath(repo.renderer, "landscape/sky" + "/star.png")
        starTask.flags = 2
        load.add(starTask)
        repo.starTextureTask = starTask

        val waveTask: TextureTask = ImageFactory.createImageFromPath(repo.renderer, "landscape/share" + "/wave.png")
        waveTask.flags = 4
        load.add(waveTask)
        repo.waveTextureTask = waveTask

        val rainTask: TextureTask = ImageFactory.createImageFromPath(repo.renderer, "landscape/sky" + "/rain.png")
        rainTask.flags = 2
        load.add(rainTask)
        repo.rainTextureTask = rainTask

        val snowTask: TextureTask = ImageFactory.createImageFromPath(repo.renderer, "landscape/sky" + "/snow.png")
        snowTask.flags = 2
        load.add(snowTask)
        repo.snowTextureTask = snowTask

        val rainbowTask: TextureTask =
            ImageFactory.createImageFromPath(repo.renderer, "landscape/sky" + "/rainbow_gradient.png")
        rainbowTask.flags = 4
        load.add(rainbowTask)
        repo.rainbowTextureTask = rainbowTask

        return load
    }

    /** The water sheets' texture task (the wave picture). */
    fun atlas(): TextureTask = waveTextureTask

    /** The wave picture the sea's sheets are drawn with. */
    fun getTexture(): rs.lib.mp.pixi.MpTexture = waveTextureTask.requireTexture()

    /** The water's textures: the wave texture's holder. */
    fun getWaterTextures(): WeatherTextureRepo = this

    /** The texture of a water sheet: the wave texture (null until it loads). */
    fun getSheetTexture(): rs.lib.mp.pixi.MpTexture? = waveTextureTask.texture
}
