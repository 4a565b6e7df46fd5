/*
 * Loads a Spine object's atlas, skeleton files and PNG texture as child tasks, then builds a
 * native skeleton instance from them. doInit runs on the renderer's thread and registers the task
 * in the manager's repo under a hash of the atlas and skeleton paths. If a live task with the same
 * hash exists, its texture is reused and null skeleton data is passed on; otherwise a composite of
 * file reads plus a texture task is started. When that composite ends, onFinishCallback checks and
 * collects the bytes and calls spineObjectDataReady, which adds a BuildSkeletonInstanceTask whose
 * callback copies the native handles into the SpineObject. doFinish releases the texture and
 * skeleton on failure and unregisters the task from the repo.
 */
package rs.lib.mp.spine

import file.FileDataTask
import locator.PathLocator
import logging.Log
import j5.Physics
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ImmediateTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.ImageFactory
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask

class SpineObjectLoadTask(private val spineManager: RsSpineManager, var folder: String, var atlasPath: String, var skelPaths: Array<String>): CompositeTask() {
    /**
     * Repo key: tasks with the same atlas path and skeleton list share one repo entry.
     */
    val hash = SpineObject.buildAtlasSkeletonsHash(atlasPath, skelPaths.toList())
    /**
     * path to texture
     */
    var texturePath = atlasPath
    /**
     * -1 when no skeleton instance is held
     */
    var skeletonHandle = -1
    /**
     * Set by the secondary constructor or created in spineObjectDataReady; cleared again in
     * doAfterFinish.
     */
    var spineObject: SpineObject? = null
    /**
     * Assigned in doInit only on the path that reads files, so doFinish checks isInitialized
     * before touching it.
     */
    lateinit var textureTask: TextureTask
    // was skeleton data already cached or it was new?
    var isCachedSkeletonLoad = false

    val renderer: GlRenderStage
        get() {
            return spineManager.renderer
        }

    /**
     * Links the given SpineObject and this task both ways, so spineObjectDataReady fills this
     * object instead of creating one.
     */
    constructor(spineManager: RsSpineManager, folder: String, atlasPath: String, skelPaths: Array<String>, spineObject: SpineObject): this(spineManager, folder, atlasPath, skelPaths) {
        this.spineObject = spineObject
        spineObject.loadTask = this
    }

    /**
     * A failed composite returns without touching this task, while a cancelled or unfinished
     * composite or a disposed render thread cancels it.
     */
    private fun onFinishCallback(task: SpineObjectLoadTask, tasks: CompositeTask) {
        if (task.spineManager.isDisposed) {
            return
        }
        if (tasks.isCancelled) {
            task.cancel()
            return
        }
        if (!tasks.isSuccess) {
            return
        }
        if (!tasks.isFinished) {
            Log.error(IllegalStateException("Spine task is not finished"))
            task.cancel()
            return
        }
        if (task.renderer.threadController.isDisposed) {
            task.cancel()
            return
        }
        var atlasData: ByteArray? = null

        // Child 0 is the atlas read, because doInit adds it first.
        val atlasTask = tasks.children[0] as FileDataTask
        atlasData = atlasTask.data
        val skelList = mutableListOf<ByteArray>()

        // Skeleton children start at index 1, so skelPaths[i - 1] names the file; the loop stops
        // at the texture task, which is not a FileDataTask.
        for (i in 1 until tasks.children.size) {
            val subTask1 = tasks.children[i]
            if (subTask1 !is FileDataTask) break
            val skelData = subTask1.data
            if (skelData == null) {
                severe("[${task.renderer.name}] SpineLoadTask.doInit() Data read failed for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            // Skeleton files of 16 bytes or fewer are rejected: a 16-byte file cancels the task, a
            // 17-byte file is kept.
            if (skelData.size <= 16) {
                severe("[${task.renderer.name}] SpineLoadTask.doInit() Data is too small for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            skelList.add(skelData)
        }

        val skelData = skelList.toTypedArray()

        // The atlas bytes were not checked earlier, so checkNotNull throws here if the atlas read
        // produced none.
        task.spineObjectDataReady(skelData, checkNotNull(atlasData), task.textureTask.requireTexture())
    }

    /**
     * Null skeleton and atlas data mean a reuse of an earlier load with the same hash.
     */
    private fun spineObjectDataReady(skelData: Array<ByteArray>?, atlasData: ByteArray?, texture: MpTexture) {
        var spineObject = this.spineObject
        if (spineObject == null) {
            spineObject = SpineObject(this.spineManager)
            spineObject.loadTask = this
            this.spineObject = spineObject
        }
        spineObject.atlasPath = this.atlasPath
        spineObject.skeletonPaths = this.skelPaths.toList()
        spineObject.texture = texture
        check(!spineManager.isDisposed)

        val skelBuilder = BuildSkeletonInstanceTask(spineManager, this.atlasPath, this.skelPaths, atlasData, skelData)

        skelBuilder.onFinishCallback = { e ->
            val subTask = e.task as BuildSkeletonInstanceTask
            if (spineObject.isDisposed) {
                Physics.engine.getSpine().freeSkeleton(subTask.skeletonHandle, this.renderer.hashCode(), this.renderer.isAssetsLoaded())
                log("SpineObjectLoadTask, finishing with error, spine object disposed, skel=${this.skelPaths[0]}")
                if (!subTask.isCancelled) {
                    this.errorFinish(RsError("error", "SpineObject disposed"))
                }
                this.skeletonHandle = -1
            } else {
                // skelData is null only on the reuse path, so this flag marks loads that took
                // cached skeleton data.
                this.isCachedSkeletonLoad = skelData == null
                this.skeletonHandle = subTask.skeletonHandle
                spineObject.skeletonHandle = subTask.skeletonHandle
                // The builder's pointer array holds skeleton, animation state and state data at
                // indices 0, 1 and 2.
                spineObject.skeleton.cptr = subTask.cptr[0]
                spineObject.state.cptr = subTask.cptr[1]
                spineObject.stateData.cptr = subTask.cptr[2]
                spineObject.isLoaded = true
            }
        }
        skelBuilder.start()
        add(skelBuilder)
    }

    override fun doAfterFinish() {
        // release the reference to the spine object
        spineObject = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the texture and native skeleton held by this task are released, and the
        // handle is reset to -1 so they are not freed twice.
        if (!isSuccess) {
            if (this::textureTask.isInitialized) {
                textureTask.texture?.release()
                textureTask.texture = null // clear reference
            }
            if (skeletonHandle != -1) {
                Physics.engine.getSpine().freeSkeleton(skeletonHandle, spineManager.renderer.hashCode(), spineManager.renderer.isAssetsLoaded())
                skeletonHandle = -1
            }
        }
        spineObject?.let {
            if (isSuccess) {
                // A successful finish requires the builder callback to have set isLoaded.
                check(it.isLoaded) {"Spine object is not loaded, but task successful"}
            }
            it.loadTask = null
        }
        if (!isSuccess) {
            // Only failed tasks unregister here; successful ones keep their repo count.
            spineManager.spineObjectRepo.removeTask(hash)
        }
    }

    override fun doInit() {
        val task = this
        // Repo access and child task setup run on the renderer's thread.
        task.renderer.threadController.runOn {
            // Looked up before addTask, because addTask keeps the first task stored for a hash and
            // only raises its counter.
            val existingTask = spineManager.spineObjectRepo.findSpineObjectTask(hash)
            spineManager.spineObjectRepo.addTask(hash, task)
            // A live task for the same atlas and skeletons already exists, so its texture is
            // reused and skeleton data is passed as null instead of reading the files again; one
            // that failed has released its texture, so the files are read again.
            if (existingTask != null && !existingTask.isCancelled && (existingTask.isSuccess || !existingTask.isFinished)) {
                if (existingTask.isFinished) {
                    val texture = existingTask.textureTask.requireTexture()
                    check(!texture.isDisposed) {"texture is disposed, ${texture}"}
                    task.spineObjectDataReady(null, null, texture)
                } else {
                    // While the existing task still runs, this ImmediateTask child keeps the task
                    // open until that task signals; then its texture is used, or this task is
                    // cancelled if it failed.
                    val waitTask = ImmediateTask()
                    task.add(waitTask)
                    waitTask.start()
                    existingTask.onFinishSignal.add {
                        if (!existingTask.isSuccess) {
                            task.cancel()
                            return@add
                        }
                        task.spineObjectDataReady(null, null, existingTask.textureTask.requireTexture())
                        waitTask.done()
                    }
                }
                return@runOn
            }
            // the folder may be a zip archive or a plain directory
            val path = if (folder.endsWith(".zip")) folder + ":" else folder + "/"
            val atlasData = CompositeTask()

            atlasData.add(FileDataTask(path + task.atlasPath + ".atlas"))
            for (skelPath in task.skelPaths) {
                atlasData.add(FileDataTask(path + skelPath))
            }
            // The texture file is named by texturePath, which defaults to the atlas path.
            task.textureTask = ImageFactory.createImageFromLocator(task.renderer, PathLocator(path + task.texturePath + ".png")).apply { flags = 12 }
            atlasData.add(task.textureTask)
            atlasData.onFinishCallback = {
                onFinishCallback(task, atlasData)
            }
            task.add(atlasData)
            atlasData.start()
        }
    }

}
