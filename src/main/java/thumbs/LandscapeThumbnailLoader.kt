package thumbs

import android.content.Context
import android.net.Uri
import app.download.InternetLock
import app.system.AppLogger
import app.system.SystemContext
import collection.ListUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import common.R
import debug.DebugFlags
import image.CornerTransformation
import util.DimensionUtils
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.event.ListenerFactory
import rs.core.log
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.PointF
import state.ViewItem
import time.Timer
import time.units.DelegateFactory
import ui.R as UiR
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Loads landscape thumbnails with Picasso.
 * When loading the thumbnail of a local landscape fails, a thumbnail is generated from its archive.
 */
abstract class LandscapeThumbnailLoader(context: Context) {
    /** Dispatched from [handler] once a second download has finished. */
    @JvmField
    var tasks = EventSignal()

    /** Dispatched with a [ThumbReadyEvent] when a generated thumbnail file is ready. */
    @JvmField
    var eventQueue = BooleanSignal()

    /** Resource ID for the placeholder image shown while thumbnails load. */
    @JvmField
    var placeholderId = R.drawable.landscape_thumbnail_placeholder

    /** Target thumbnail size. */
    private lateinit var thumbnailSize: PointF

    /** Whether to apply [transformation] (or [cropTransform]) to thumbnails. */
    private var useTransform: Boolean = true

    /** Custom Picasso transformation; [cropTransform] is used when null. */
    private var transformation: Transformation? = null

    /** True after [dispose] is called. */
    private var disposed = false

    /** Picasso instance for image loading and caching. */
    val picasso: Picasso
        get() = Picasso.get()

    /** Tracks all Picasso tags and thumbnail files used, for cancellation and cache clearing. */
    private val pendingTags: MutableList<String> = ArrayList()

    /** Thumbnail tasks currently in flight, keyed by thumbnail URL. */
    private val inFlight: MutableMap<String, ThumbnailTask> = ConcurrentHashMap()

    /** Keys whose downloads have finished; [tasks] is dispatched when the second one is added. */
    private val loadingKeys = HashSet<String>()

    /** Asset download keys mapped to their Picasso callbacks. */
    private val loadedKeys = HashMap<String, DownloadCallback>()

    /** Handler for scheduling posts on the main thread. */
    private val handler = SystemContext.Companion.get().mainHandler

    /** Runnable posted to [handler] that calls [flushQueue]. */
    private val disposeTask = Runnable { this.flushQueue() }

    /** Default transformation applied to all corners. */
    private val cropTransform =
        CornerTransformation(
            context.resources.getDimensionPixelSize(UiR.dimen.thumbnail_corner_radius),
            0,
            CornerTransformation.Corners.ALL,
        )

    /**
     * disposeTimer is shared by every loader, so a new loader stops a timer left by an earlier
     * one. Otherwise that timer would fire later and invalidate thumbnails this loader shows.
     * Removing its tick listeners also drops the old DisposeListener and the list it holds.
     */
    init {
        disposeTimer?.let {
            log("LandscapeThumbnailLoader", "init: removing dispose timer")
            it.stop()
            it.onTick.removeAll()
            disposeTimer = null
        }
    }

    private fun flushQueue() {
        tasks.dispatch()
    }

    private fun cancelAllTags() {
        var i = 0
        val n = pendingTags.size
        while (i < n) {
            picasso.cancelTag(pendingTags[i])
            i++
        }
    }

    /**
     * Keys are never removed from loadingKeys, so disposeTask is posted at most once per loader,
     * when the second distinct key finishes. Repeated keys and calls after dispose do not count.
     */
    private fun markLoading(key: String) {
        if (disposed || key in loadingKeys) return
        loadingKeys.add(key)
        if (2 == loadingKeys.size) {
            handler.post(disposeTask)
        }
    }

    /** Loads an asset thumbnail with center-crop and placeholder. */
    private fun loadAsset(
        key: String,
        listener: ThumbListener,
    ) {
        // The callback is stored under the same key used as the Picasso tag. load2 adds that key
        // to pendingTags first, so cancelAllTags can cancel this request.
        val callback = DownloadCallback(key)
        loadedKeys[key] = callback
        listener.prepare()

        var creator =
            picasso
                .load(key.replace("assets://", "file:///android_asset/"))
                .tag(key)
                .centerCrop()
                .resize(
                    DimensionUtils.round(thumbnailSize.x),
                    DimensionUtils.round(thumbnailSize.y),
                )
        if (useTransform) creator = creator.transform(transformation ?: cropTransform)
        creator = creator.placeholder(placeholderId)
        listener.loadImage(creator, callback)
    }

    /** Loads the item's thumbnail URL, generating a thumbnail from the landscape archive on error. */
    private fun loadRemote(
        index: Int,
        viewItem: ViewItem,
        listener: ThumbListener,
    ) {
        listener.showPlaceholder(placeholderId)
        // A failed load falls back to building the thumbnail from the archive. Success needs no
        // extra step.
        val callback =
            object : Callback {
                override fun onSuccess() {}

                override fun onError(e: Exception) {
                    createThumbnailFromArchive(index, viewItem)
                }
            }

        var creator =
            picasso
                .load(viewItem.thumbnailUrl)
                .centerCrop()
                .resize(
                    DimensionUtils.round(thumbnailSize.x),
                    DimensionUtils.round(thumbnailSize.y),
                )
        if (useTransform) creator = creator.transform(transformation ?: cropTransform)
        creator = creator.placeholder(placeholderId)
        listener.loadImage(creator, callback)
    }

    /**
     * Generates a thumbnail from a landscape archive asynchronously.
     */
    protected fun createThumbnailFromArchive(
        index: Int,
        viewItem: ViewItem,
    ) {
        log("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")
        // inFlight is checked and then filled in two separate steps, so this must run on the
        // expected thread.
        DelegateFactory.checkThread()
        val landscapeInfo = viewItem.landscapeInfo ?: return
        val key = viewItem.thumbnailUrl ?: return
        // Only one task runs per thumbnail URL, and a repeat call while it runs is dropped. Either
        // null check returning leaves nothing pending.
        if (key in inFlight) return

        // A local landscape is read from its file path. Otherwise the id itself is parsed as the
        // URI.
        val url =
            if (landscapeInfo.localPath != null) {
                Uri.parse("file://${landscapeInfo.localPath}")
            } else {
                Uri.parse(landscapeInfo.id)
            }

        val task =
            ThumbnailTask(
                url,
                DimensionUtils.round(thumbnailSize.x),
                DimensionUtils.round(thumbnailSize.y),
                landscapeInfo,
                key.replace("file://", ""),
            )

        // The listener and the inFlight entry are set before start, so a task that finishes during
        // start still clears its entry. Registering afterwards could leave the key stuck and block
        // every retry.
        task.onFinishSignal.add(
            ListenerFactory.create { _: TaskEvent ->
                onThumbFileReady(key, task, index, viewItem)
            },
        )
        inFlight[key] = task
        task.start()
    }

    /** Cleans up a finished [ThumbnailTask] and dispatches a [ThumbReadyEvent]. */
    private fun onThumbFileReady(
        key: String,
        task: ThumbnailTask,
        index: Int,
        viewItem: ViewItem,
    ) {
        // The entry is removed first, even with no result or after dispose, so a later error can
        // start a new task.
        inFlight.remove(key)
        val fileName = task.resultPath ?: return
        log("LandscapeThumbnailLoader", "onThumbFileReady: $fileName")
        if (disposed) return
        // Recording the file name lets dispose and the dispose timer invalidate it in Picasso's
        // cache.
        pendingTags.add(fileName)
        eventQueue.dispatch(ThumbReadyEvent(index, viewItem))
    }

    /**
     * Releases resources on activity destroy.
     * @param clearCache If true, invalidates the loaded thumbnails in Picasso's cache.
     */
    fun dispose(clearCache: Boolean) {
        DelegateFactory.checkThread()
        // The flag is set first so late callbacks stop adding work. Listeners are dropped so no
        // further events reach observers.
        disposed = true
        eventQueue.removeAll()
        tasks.removeAll()
        cancelAllTags()
        // clearCache invalidates nothing unless a dispose timer is pending, and in that case it
        // also stops the timer.
        if (clearCache) {
            clearCache(picasso, pendingTags)
        }
    }

    protected fun load2(
        index: Int,
        item: ViewItem,
        listener: ThumbListener,
    ) {
        DelegateFactory.checkThread()
        val url = item.thumbnailUrl ?: return
        // A URL is recorded once, however often it is loaded.
        if (url !in pendingTags) pendingTags.add(url)
        val landscapeInfo = item.landscapeInfo
        val source = item.landscapeId
        // A local source with null landscapeInfo falls through to the asset branch. While the
        // internet lock is held, remote landscapes load nothing, not even the placeholder.
        if (landscapeInfo != null && LandscapeInfo.Companion.isLocal(source)) {
            loadRemote(index, item, listener)
        } else if (InternetLock.isLocked() && LandscapeInfo.Companion.isRemote(item.landscapeId)) {
            return
        } else {
            loadAsset(url, listener)
        }
    }

    /** Sets a custom Picasso transformation. */
    fun setTransformation(value: Transformation?) {
        transformation = value
    }

    fun setThumbnailSize(value: PointF) {
        thumbnailSize = value
    }

    fun setUseTransform(value: Boolean) {
        useTransform = value
    }

    /** Starts a timer that clears the thumbnail cache after 10 minutes (10 seconds in debug). */
    fun startDisposeTimer() {
        log("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        DelegateFactory.checkThread()
        // The delay is 10 s in debug builds and 10 min otherwise.
        val delayMs =
            if (DebugFlags.isDebug) {
                TimeUnit.SECONDS
            } else {
                TimeUnit.MINUTES
            }.toMillis(10)
        // This replaces the shared timer reference. DisposeListener keeps pendingTags itself, not
        // a copy, so entries added after the timer starts are invalidated too.
        disposeTimer?.let {
            it.stop()
            it.onTick.removeAll()
        }
        disposeTimer =
            Timer(delayMs, 1).also {
                val listener = DisposeListener(picasso, pendingTags)
                it.onTick.add(listener)
                it.start()
            }
    }

    /** Picasso callback that marks an asset key as finished. */
    private inner class DownloadCallback(
        private val url: String,
    ) : Callback {
        /**
         * Success and error both count as finished, so failed assets still advance the trigger in
         * markLoading.
         */
        override fun onSuccess() {
            markLoading(url)
        }

        override fun onError(e: Exception) {
            AppLogger.error("LandscapeThumbnailLoader", "download: onError $url")
            markLoading(url)
        }
    }

    /** Listener that clears thumbnail cache when the dispose timer fires. */
    protected class DisposeListener(
        private val picasso: Picasso,
        private val items: List<String>,
    ) : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            clearCache(picasso, items)
        }
    }

    /** Event dispatched when a thumbnail file is ready. */
    class ThumbReadyEvent(
        @JvmField var index: Int,
        @JvmField var viewItem: ViewItem,
    ) : Event(Event.Companion.defaultType())

    companion object {
        /** Timer started by [startDisposeTimer] that clears the thumbnail cache when it fires. */
        private var disposeTimer: Timer? = null

        /** Stops the dispose timer and invalidates the given items in Picasso's cache. */
        private fun clearCache(
            picasso: Picasso,
            items: List<String>,
        ) {
            log("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            // This returns without invalidating when no timer is pending. Clearing the reference
            // makes the cache clear run at most once per started timer.
            val timer = disposeTimer ?: return
            timer.stop()
            disposeTimer = null

            if (items.isNotEmpty()) {
                ListUtils.forEachItem(
                    items,
                    object : ListUtils.ItemTask() {
                        override fun run() {
                            // Items are asset keys, thumbnail URLs and generated file names, and
                            // each is mapped to the Uri Picasso loaded it with.
                            val item = currentItem() as String
                            picasso.invalidate(
                                if (item.startsWith("/")) {
                                    Uri.fromFile(File(item))
                                } else {
                                    Uri.parse(item.replace("assets://", "file:///android_asset/"))
                                },
                            )
                        }
                    },
                )
            }
            log("LandscapeThumbnailLoader", "clearCache: finished")
        }
    }
}
