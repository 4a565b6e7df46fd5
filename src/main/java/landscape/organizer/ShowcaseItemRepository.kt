/*
 * Turns the showcase model held by YoModel.showcaseRepo into sorted category view items, each
 * carrying its landscape items, and publishes them through an observable load state. loadMore
 * drives the loading. If a showcase load is already running, it waits for it to finish. If a
 * showcase is already cached, it prepares results from that cache and then requests a fresh load.
 * Otherwise it reads the database first. The prepare task builds categories in doRun; doFinish
 * then filters landscapes against LandscapeInfoCollection, sets the new and locked flags, and
 * stores the result. A license listener registered at construction reruns loadMore when the
 * unlimited status flips, and dispose removes that listener.
 */
package landscape.organizer

import i18n.Localizer
import logging.Log
import loading.LoadState
import yo.core.options.AppOptions
import rs.core.log
import app.logging.Logger.logDebug
import rs.core.event.ObservableValue
import rs.core.task.ResultTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import state.CategoryViewItem
import state.LandscapeViewItem
import thread.checkBackgroundThread
import thread.checkUiThread
import time.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseItemRepository: ItemRepository {
    /**
     * Starts as initialized: composeItemList treats that state as the cue to start the first load,
     * and loadMore treats the loading state as a reason to ignore repeat calls.
     */
    private val stateHolder = ObservableValue(LoadState.initialized())
    /**
     * Cached flag, so onLicenseChange reloads only on a real change; createCategory also reads it
     * to unlock items at creation.
     */
    private var unlimitedLicense = YoModel.licenseManager.isUnlimited
    /**
     * Held in a field so the same lambda instance can be removed in dispose.
     */
    private val licenseListener: (Any?) -> Unit = { onLicenseChange() }
    private var items: List<CategoryViewItem> = ArrayList()

    init {
        YoModel.licenseManager.onChange.add(licenseListener)

    }

    /**
     * New categories sort before non-new ones; otherwise the position in the unsorted list is
     * kept. For groups A, B (new), C the result is B, A, C.
     */
    private fun compareItems(categories: List<CategoryViewItem>, item1: CategoryViewItem, item2: CategoryViewItem): Int {
        if (item1.isNew && !item2.isNew) return -1
        if (!item1.isNew && item2.isNew) return 1
        val i1 = categories.indexOf(item1)
        val i2 = categories.indexOf(item2)
        return i1 - i2
    }

    private fun prepareResults(showcaseModel: ShowcaseModel) : MutableList<CategoryViewItem> {
        checkBackgroundThread()
        log("LandscapeOrganizer::ShowcaseViewItemRepository", "prepareResults")
        val t = Clock.now()
        val categories = java.util.ArrayList<CategoryViewItem>(showcaseModel.groups.size)
        var i = 0
        val n = showcaseModel.groups.size
        while (i < n) {
            categories.add(createCategory(showcaseModel.groups[i]))
            i++
        }

        // The snapshot is needed because sortWith reorders categories while the comparator looks
        // up indices; without the copy, indexOf would read positions mid-sort.
        val categoriesBackup = categories.toList()
        categories.sortWith { item1, item2 -> compareItems(categoriesBackup, item1, item2) }

        logDebug("LandscapeOrganizer::ShowcaseViewItemRepository", "prepareResults: finished in ${Clock.now() - t} ms")

        return categories
    }

    /**
     * Must run on the UI thread. Drops items whose landscape info or server info is missing,
     * reporting only the first missing case of each kind per call, and recomputes the new and
     * locked flags of the items it keeps.
     */
    private fun updateCategoryLandscapes(categories: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        checkUiThread()
        val t = Clock.now()
        var missing1reported = false
        var missing2reported = false
        for (category in categories) {
            val filteredItems = java.util.ArrayList<LandscapeViewItem>()
            for (item in category.items) {
                val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
                var add = true
                if (landscapeInfo == null) {
                    add = false
                    if (!missing1reported) {
                        missing1reported = true
                        Log.reportException(RuntimeException("LandscapeInfo missing for ${item.landscapeId}"))
                    }
                } else if (landscapeInfo.serverInfo != null) {
                    // Items inside a new category are never flagged new. Otherwise an item is a
                    // candidate when its info timestamp is under two weeks old, for example three
                    // days, and landscapeInfo.isNew then decides.
                    item.isNew = !category.isNew && Clock.now() - landscapeInfo.timestamp < getRecentPeriod()
                    if (item.isNew) {
                        item.isNew = landscapeInfo.isNew
                    }

                    // This branch guarantees the non-null info and serverInfo that
                    // updateItemLocking checks for.
                    updateItemLocking(item)
                } else {
                    add = false
                    if (!missing2reported) {
                        missing2reported = true
                        Log.reportException(RuntimeException("ServerInfo missing for ${item.landscapeId}"))
                    }
                }

                if (add) {
                    filteredItems.add(item)
                }
            }

            // Only the kept items replace the category's list, so later code sees no items without
            // info.
            category.items = filteredItems.toMutableList()
        }

        logDebug("LandscapeOrganizer::ShowcaseViewItemRepository", "updateCategoryLandscapes: finished in ${Clock.now() - t} ms")

        return categories
    }

    /**
     * Starts unlocked. Only a free license locks, and only premium landscapes, unless the debug
     * option disables locking. A locked landscape in trial mode becomes unlocked and marked trial.
     * isTrial is only written on that locked path.
     */
    private fun updateItemLocking(item: LandscapeViewItem) {
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(item.landscapeId))
        val serverInfo = checkNotNull(landscapeInfo.serverInfo)
        item.isLocked = false
        val debugDisabledPremium = DebugOptions.isLandscapesLockingDisabled

        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree) {
            item.isLocked = serverInfo.isPremium && !debugDisabledPremium
            if (item.isLocked) {
                val trialMode = landscapeInfo.isTrialMode
                item.isTrial = trialMode
                item.isLocked = !trialMode
            }
        }
    }

    /**
     * The category id is the group id as a string. The category counts as new when its local
     * timestamp is under two weeks old and its local flag is set, and age is recorded only in that
     * case.
     */
    private fun createCategory(group: GroupModel): CategoryViewItem {
        val categoryId = group.groupId.toString()
        val serverModel = group.serverModel
        val localModel = group.localModel
        val category = CategoryViewItem(categoryId, Localizer.translate(serverModel.name))
        category.isServer = true
        category.isPremium = serverModel.isPremium
        val age = Clock.now() - localModel.timestamp
        category.isNew = age < getRecentPeriod() && localModel.isNew
        if (category.isNew) {
            category.age = age
        }

        val landscapeItems = ArrayList<LandscapeViewItem>()
        val debugDisabledPremium = DebugOptions.isLandscapesLockingDisabled
        var i = 0
        val n = serverModel.landscapes.size
        while (i < n) {
            val landscapeItem = createLandscapeItem(categoryId, serverModel.landscapes[i])
            // Items are unlocked at creation under the debug option or an unlimited license;
            // updateCategoryLandscapes later recomputes isLocked through updateItemLocking.
            if (debugDisabledPremium || unlimitedLicense) {
                landscapeItem.isLocked = false
            }
            landscapeItems.add(landscapeItem)
            i++
        }

        category.items = landscapeItems
        // Category "13" stays highlighted until AppOptions reports it as seen.
        category.isHighlighted = categoryId == "13" && !AppOptions.isCategorySeen()
        return category
    }

    /**
     * The showcase model is captured when the task is created. doRun builds categories through
     * prepareResults, which checks for a background thread, and doFinish runs the UI-thread
     * filtering before publishing.
     */
    private fun createPrepareResultsTask() : RsTask {
        val showcaseRepo = YoModel.showcaseRepo
        val showcaseModel = showcaseRepo.showcaseModel

        val task = object: ResultTask() {
            private val results = ArrayList<CategoryViewItem>()

            override
            fun getResult() = results

            override
            fun doRun() {
                // Clearing first keeps a rerun of the task from duplicating results.
                getResult().clear()
                getResult().addAll(prepareResults(showcaseModel))
            }

            override
            fun doFinish(e: TaskEvent) {
                val m = getResult()

                val categories = updateCategoryLandscapes(m)

                log("LandscapeOrganizer::ShowcaseViewItemRepository", "createPrepareResultsTask: finished. Item count ${categories.size}")

                // Publishing success ends the loading state that loadMore set, so later loadMore
                // calls are accepted again.
                items = categories
                stateHolder.value = LoadState.success(categories)
            }
        }

        return task
    }

    private fun getRecentPeriod(): Long {
        // 2 * 7 * 24 * 3600 * 1000 = 1,209,600,000 ms.
        return 2 * 7 * 24 * 3600 * 1000L // two weeks
    }

    private fun onLicenseChange() {
        log("LandscapeOrganizer::ShowcaseViewItemRepository", "onLicenseChange")
        val unlimited = YoModel.licenseManager.isUnlimited
        // An unchanged flag means the current items already reflect it, so no reload happens.
        if (unlimited == unlimitedLicense) return

        unlimitedLicense = unlimited

        loadMore()
    }

    /**
     * Runs after a showcase load ends. Failure publishes an error. Success clears items and starts
     * a prepare task, and the state stays loading until that task's doFinish sets success.
     */
    private fun handleUpdateTaskFinished() {
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        val ok = showcaseModel.isLoaded
        log("LandscapeOrganizer::ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=$ok")
        if (ok) items = emptyList()
        if (!ok) {
            stateHolder.value = LoadState.error(null)
        } else {
            createPrepareResultsTask().start()
        }
    }

    /**
     * Used after cached results are shown: asks for a fresh showcase load and rebuilds once it
     * finishes.
     */
    private fun loadMoreWaitingForUpdate(showcaseRepo: LandscapeShowcaseRepository) {
        showcaseRepo.requestLoadShowcaseTask()
        showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
    }

    /**
     * Runs after the database read. A loaded model takes the same path as loadMore's cache branch;
     * otherwise the showcase is loaded and handled on completion.
     */
    private fun loadMoreFromCache(showcaseRepo: LandscapeShowcaseRepository) {
        if (showcaseRepo.showcaseModel.isLoaded) {
            log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.once { loadMoreWaitingForUpdate(showcaseRepo) }
            task.start()
        }
        else {
            log(
                "LandscapeOrganizer::ShowcaseViewItemRepository",
                "loadMore: waiting for update task to finish"
            )
            showcaseRepo.requestLoadShowcaseTask()
            showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
        }
    }

    fun getStateHolder(): ObservableValue<LoadState> {
        return stateHolder
    }

    /**
     * Relies on the same precondition as updateItemLocking: landscape info and its server info
     * must exist for the item.
     */
    fun refreshItemLocking(item: LandscapeViewItem) {
        updateItemLocking(item)
    }

    /**
     * Must run on the UI thread. The item id is parsed as a group id. An unknown group returns
     * silently, and a non-numeric id is caught and its stack trace printed. Otherwise the item's
     * new flag and a notified mark are written back asynchronously.
     */
    fun markGroupViewed(item: CategoryViewItem) {
        checkUiThread()
        val showcaseRepo = YoModel.showcaseRepo
        val showcaseModel = showcaseRepo.showcaseModel

        try {
            val groupId: Int = Integer.parseInt(item.id)
            val group = showcaseModel.groups.firstOrNull { it.groupId == groupId } ?: return
            group.localModel.isNew = item.isNew
            group.localModel.isNotified = true
            showcaseRepo.writeGroupAsync(group)
        }
        catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Appends the published categories when loaded. In the initialized state it starts loading and
     * returns the list unchanged; loading and error states add nothing.
     */
    override fun composeItemList(list: MutableList<Any?>): MutableList<Any?> {
        log("LandscapeOrganizer::ShowcaseViewItemRepository", "composeItemList")

        if (stateHolder.value.isSuccess) {
            val items: MutableList<CategoryViewItem>? = stateHolder.value.data as MutableList<CategoryViewItem>?
            if (items != null) {
                for (item in items) {
                    list.add(item)
                }
            }
        } else if (stateHolder.value.isInitialized) {
            loadMore()
        }

        return list
    }

    /**
     * Unregisters the same listener instance added in init and disposes the state holder.
     */
    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        stateHolder.dispose()
    }

    /**
     * Must be called on the UI thread.
     */
    fun loadMore() {
        log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore:")
        checkUiThread()

        if (stateHolder.value.isLoading) {
            log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: Already loading")
            return
        }

        // Set before any branching, so calls made while the work below is pending return early.
        stateHolder.value = LoadState.loading()

        val showcaseRepo = checkNotNull(YoModel.showcaseRepo)
        // A load is already running, so this call only waits for its result.
        if (showcaseRepo.isShowcaseLoading) {
            log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
            showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
            return
        }

        // Cached model: publish it first, then request a fresh load to replace it.
        if (showcaseRepo.showcaseModel.isLoaded) {
            log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.once { loadMoreWaitingForUpdate(showcaseRepo) }
            task.start()
            return
        }
        else {
            // We have no cached Landscape Showcase, try to read the DB asynchronously
            log("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: loading showcase from DB")
            // The listener is attached before the read starts, so the finish signal is not missed.
            showcaseRepo.onReadShowcaseFinished.once { loadMoreFromCache(showcaseRepo) }
            showcaseRepo.readShowcaseDatabase()
        }

    }

    companion object {
        /**
         * Builds a landscape view item whose landscape id is resolved by LandscapeServer from the
         * showcase id. The item is always marked non-local, and its thumbnail URL comes from the
         * same id.
         */
        fun createLandscapeItem(category: String, landscapeModel: ShowcaseLandscapeModel) : LandscapeViewItem {
            val landscapeId = landscapeModel.id.toString()
            val landscapeItem = LandscapeViewItem(category, LandscapeServer.resolvePhotoLandscapeId(landscapeId))
            landscapeItem.id = landscapeId
            landscapeItem.title = landscapeModel.name
            landscapeItem.isLocal = false
            landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)
            if ("13".equals(category, ignoreCase = true)) {
                // Download count is shown for this category only
                landscapeItem.downloads = landscapeModel.downloads
            }
            landscapeItem.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            landscapeItem.hasWater = landscapeModel.isWithWater
            return landscapeItem
        }
    }
}
