package yo.landcape.ui.mp.organizer.viewmodel

import androidx.lifecycle.ViewModel
import category.CategoryCallback
import i18n.Localizer
import landscape.organizer.NativeLandscapeRegistry
import landscapeui.LandscapeItemId
import landscape.organizer.ShowcaseItemRepository
import loading.LoadState
import rs.core.event.ObservableValue
import rs.core.log
import state.CategoryViewItem
import state.DialogState
import state.LandscapeViewItem
import state.NavigationState
import ui.ActivityResult
import util.Args
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer: the built-in landscapes, the user's own category and the showcase's
 * categories. Choosing an unlocked landscape selects it for the shown location and ends the
 * organizer with it; a locked one (premium, with a free licence) asks for the full version.
 */
class OrganizerViewModel(private val showcaseRepository: ShowcaseItemRepository) : ViewModel() {
    val categories = ObservableValue<List<CategoryItemEntry>?>(null)

    var state = OrganizerState(null)
        private set

    private var started = false
    private var resultListener: ((LandscapeOrganizerResult) -> Unit)? = null
    private var onItemStateChange: ((CategoryItemState) -> Unit)? = null
    private var onCategoriesLoaded: (() -> Unit)? = null
    private var onProgressChange: ((LoadState) -> Unit)? = null
    private var onUnlockDialogChange: ((DialogState?) -> Unit)? = null
    private var onNavigate: ((NavigationState) -> Unit)? = null
    private var onScrollStateChange: ((ScrollState) -> Unit)? = null
    private val showcaseListener: (LoadState) -> Unit = { onShowcaseStateChange(it) }

    /** The actions of the user's own category. */
    val categoryCallback = object : CategoryCallback {
        override fun onAdd() = finish(LandscapeOrganizerResult(RESULT_GALLERY))

        override fun onRestore() {
            log("OrganizerViewModel", "onRestore: restoring landscapes is not offered")
        }
    }

    fun setResultListener(listener: (LandscapeOrganizerResult) -> Unit) {
        resultListener = listener
    }

    fun setOnItemStateChange(listener: (CategoryItemState) -> Unit) {
        onItemStateChange = listener
    }

    fun setOnCategoriesLoaded(listener: () -> Unit) {
        onCategoriesLoaded = listener
    }

    fun setOnProgressChange(listener: (LoadState) -> Unit) {
        onProgressChange = listener
    }

    fun setOnUnlockDialogChange(listener: (DialogState?) -> Unit) {
        onUnlockDialogChange = listener
    }

    fun setOnNavigate(listener: (NavigationState) -> Unit) {
        onNavigate = listener
    }

    fun setOnScrollStateChange(listener: (ScrollState) -> Unit) {
        onScrollStateChange = listener
    }

    /** Lists the categories; a second start (a new view) hands the list it has to the new listeners. */
    fun start(state: OrganizerState, args: Args) {
        if (started) {
            onCategoriesLoaded?.invoke()
            return
        }
        started = true
        this.state = state
        log("OrganizerViewModel", "start: landscapeId=${state.landscapeId}, args=${args.toMap()?.keys}")
        showcaseRepository.getStateHolder().onChange(showcaseListener)
        compose()
        // The TV browser starts the model in onCreate, before its views exist: the first scroll waits for the next turn.
        android.os.Handler(android.os.Looper.getMainLooper()).post { scrollTo(state.landscapeId ?: YoModel.landscapeManager.selectedLandscapeId) }
    }

    fun onItemClick(horizontalIndex: Int, item: CategoryItem) {
        log("OrganizerViewModel", "onItemClick: $horizontalIndex ${item.landscapeId}, locked=${item.isLocked}")
        if (item.isLocked) {
            onUnlockDialogChange?.invoke(UnlockDialogState(item))
            return
        }
        // The window that opened the organizer selects the landscape from the result.
        val result = LandscapeOrganizerResult(RESULT_OK)
        result.landscapeId = item.landscapeId
        result.selectedLandscapeId = item.landscapeId
        finish(result)
    }

    /** A long press opens the landscape's card; the card's result comes back to onActivityResult. */
    fun onItemLongClick(horizontalIndex: Int, item: CategoryItem): Boolean {
        log("OrganizerViewModel", "onItemLongClick: $horizontalIndex ${item.landscapeId}")
        val args = mapOf(
            "item" to LandscapeItemId.fromId(item.landscapeId).serialize(),
            "locationId" to YoModel.locationManager.selectedLocationId()
        )
        onNavigate?.invoke(NavigationState(CARD_REQUEST_CODE, Args(args)))
        return true
    }

    fun onItemSelected(item: CategoryItem) {
        log("OrganizerViewModel", "onItemSelected: ${item.landscapeId}")
    }

    /** A thumbnail finished loading: its row is drawn again. */
    fun onThumbnailLoaded() {
        categories.value?.firstOrNull()?.let { onItemStateChange?.invoke(CategoryItemState(it.id, true)) }
    }

    /** A screen the organizer opened (the landscape card) returned: a landscape it opened is selected. */
    fun onActivityResult(result: ActivityResult) {
        val landscapeId = result.data?.getStringExtra("landscapeId")
        if (result.resultCode != RESULT_OK || landscapeId == null) return
        val item = categories.value.orEmpty().flatMap { it.items }.firstOrNull { it.landscapeId == landscapeId }
            ?: LandscapeViewItem("", landscapeId)
        // Only a server landscape has the server info that its locking is read from.
        if (LandscapeInfoCollection.getOrNull(landscapeId)?.serverInfo != null) showcaseRepository.refreshItemLocking(item)
        onItemClick(-1, item)
    }

    fun onUnlockDialogClosed() {
        onUnlockDialogChange?.invoke(null)
    }

    override fun onCleared() {
        showcaseRepository.getStateHolder().removeListener(showcaseListener)
        showcaseRepository.dispose()
    }

    private fun finish(result: LandscapeOrganizerResult) {
        resultListener?.invoke(result)
    }

    private fun onShowcaseStateChange(value: LoadState) {
        onProgressChange?.invoke(value)
        if (value.isSuccess || value.isError) {
            compose()
        }
    }

    private fun compose() {
        val list = mutableListOf<Any?>(createNativeCategory(), createOwnCategory())
        showcaseRepository.composeItemList(list)
        categories.value = list.filterIsInstance<CategoryViewItem>()
        onProgressChange?.invoke(showcaseRepository.getStateHolder().value)
        onCategoriesLoaded?.invoke()
    }

    private fun scrollTo(landscapeId: String) {
        for (category in categories.value.orEmpty()) {
            val index = category.items.indexOfFirst { it.landscapeId == landscapeId }
            if (index >= 0) {
                onScrollStateChange?.invoke(ScrollState(category.id, index, true))
                return
            }
        }
    }

    private fun createNativeCategory(): CategoryViewItem {
        val category = CategoryViewItem(NATIVE_CATEGORY, Localizer.translate("Built-in landscapes"))
        category.items = NativeLandscapeIds.IDS.map { id ->
            val item = LandscapeViewItem(NATIVE_CATEGORY, id)
            item.id = id
            item.title = NativeLandscapeIds.findShortId(id).replaceFirstChar { it.uppercase() }
            item.thumbnailUrl = NativeLandscapeRegistry.instance.findThumbnailUrl(id)
            item
        }.toMutableList()
        return category
    }

    private fun createOwnCategory(): CategoryViewItem {
        val category = CategoryViewItem(OWN_CATEGORY, Localizer.translate("My landscapes"))
        category.addEnabled = true
        return category
    }

    companion object {
        /** The organizer's own result codes: 10 OK (RESULT_OK), 11 cancelled, 16 a photo from the gallery. */
        const val RESULT_OK = 10
        const val RESULT_GALLERY = 16

        /** The request code of the landscape card, as the organizer's screens open it. */
        const val CARD_REQUEST_CODE = 16
        const val NATIVE_CATEGORY = "native"
        const val OWN_CATEGORY = "own"

        fun parseState(args: Args): OrganizerState = OrganizerState(args.getString("landscapeId"))
    }
}
