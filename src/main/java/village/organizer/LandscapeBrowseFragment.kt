/*
 * Hosts the TV landscape organizer as a Leanback browse screen driven by OrganizerViewModel.
 * onCreate sets up the headers and a thumbnail loader, registers the view model callbacks, and
 * starts the model from any saved state. From then on the model pushes changes in. Loaded
 * categories rebuild the row adapter, item-state changes refresh one row, and progress toggles the
 * spinner. Unlock-dialog state shows or dismisses a dialog, scroll state selects a row, and
 * navigation opens the landscape card for a result. Item clicks and selections flow back to the
 * model through one shared listener.
 */
package village.organizer

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProviders
import dialog.UnlockDialogBuilder
import host.HostApp as Host
import i18n.Localizer
import village.organizer.ItemActionListener
import platform.BundleConverter
import platform.BundleReader
import display.DisplayUtil as ScreenUtils
import results.ActivityResultHelper
import app.logging.Logger.logInfo
import rs.lib.mp.pixi.PointF
import thumbnail.ThumbnailLoader
import ui.ActivityResult
import state.DialogState
import state.NavigationState
import util.Args
import yo.app.R
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItem
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItemEntry
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItemState
import yo.landcape.ui.mp.organizer.viewmodel.OrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.ScrollState
import yo.landcape.ui.mp.organizer.viewmodel.UnlockDialogState

class LandscapeBrowseFragment : BrowseSupportFragment() {
    /**
     * Holds the dialog currently shown, or null. It is cleared either by the builder's dismiss
     * callback or by updateUnlockDialog.
     */
    private var unlockDialog: AlertDialog? = null
    /**
     * Assigned in onCreate, and only when the host is ready.
     */
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var viewModel: OrganizerViewModel
    private val rowPresenter = ListRowPresenter()
    /**
     * Built on first use and shared by every row's LandscapeItemPresenter.
     */
    private val itemListenerLazy by lazy { createItemListener() }

    private val itemListener: ItemActionListener
        get() = itemListenerLazy

    private fun createItemListener(): ItemActionListener {
        return object : ItemActionListener {
            override fun onItemClick(horizontalIndex: Int, item: CategoryItem) {
                val model = viewModel
                model.onItemClick(horizontalIndex, item)
            }

            /**
             * Long clicks are always reported as not handled.
             */
            override fun onItemLongClick(horizontalIndex: Int, item: CategoryItem): Boolean {
                return false
            }

            override fun onItemSelected(item: CategoryItem) {
                val model = viewModel
                model.onItemSelected(item)
            }

            /**
             * Loads go through the shared loader, whose onLoad notifies the view model.
             */
            override fun loadThumbnail(horizontalIndex: Int, item: CategoryItem, thumbnail: ImageView) {
                val loader = thumbnailLoader
                loader.load(horizontalIndex, item, thumbnail)
            }
        }
    }

    // Maps Activity.RESULT_OK and RESULT_CANCELED to the codes the view model expects
    private fun mapResultCode(resultCode: Int): Int {
        // RESULT_OK (-1) becomes 10 and RESULT_CANCELED (0) becomes 11. Any other code passes
        // through unchanged, so a custom 5 stays 5.
        if (resultCode != -1) {
            if (resultCode != 0) return resultCode
            return 11
        }
        return 10
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val model = viewModel
        val adjusted = ActivityResult(requestCode, mapResultCode(resultCode))
        // The returned intent is attached to the remapped result before the model sees it.
        ActivityResultHelper.attachIntent(adjusted, data)
        model.onActivityResult(adjusted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logInfo("LandscapeOrganizerBrowseFragment", "onCreate")
        // Without a ready host nothing below runs, so the title, headers, loader and view model
        // stay unset.
        if (!Host.instance.isReady()) {
            return
        }
        val activity = requireActivity()
        setTitle(Localizer.translate("Landscapes"))
        // Every header item gets a new CategoryPresenter.
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any): Presenter {
                return CategoryPresenter()
            }
        })
        // Thumbnails are square, with each side set to 200 dp converted to pixels.
        val thumbnailSize = ScreenUtils.dpToPx(activity, 200)
        val loader = ThumbnailLoader(activity)
        loader.placeholderResId = R.drawable.tv_landscape_thumb_placeholder
        loader.setAnimated(false)
        loader.setSize(PointF(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        loader.onLoad.subscribe { viewModel.onThumbnailLoaded() }
        thumbnailLoader = loader

        val model =
            ViewModelProviders.of(activity, LandscapeViewModelFactory.create()).get(OrganizerViewModel::class.java)
        viewModel = model
        // Callbacks are registered before model.start so they are in place when it runs.
        model.setOnItemStateChange { handleCategorySelect(it) }
        model.setOnCategoriesLoaded {
            logInfo("LandscapeOrganizerBrowseFragment", "onCategoriesLoaded")
            loadCategories()
        }
        model.setOnProgressChange { state ->
            if (state.isLoading) {
                progressBarManager.show()
            } else {
                progressBarManager.hide()
            }
        }
        model.setOnUnlockDialogChange { updateUnlockDialog(it) }
        model.setOnNavigate { openLandscapeCard(it) }
        model.setOnScrollStateChange { onScrollStateChange(it) }
        // Saved state becomes Args, and a fresh start uses empty Args. The same Args feed both
        // parseState and start.
        val bundle = if (savedInstanceState != null) {
            Args(BundleReader.toMap(savedInstanceState))
        } else {
            Args()
        }
        val initialState = OrganizerViewModel.parseState(bundle)
        model.start(initialState, bundle)
    }

    override fun onStart() {
        super.onStart()
        logInfo("LandscapeOrganizerBrowseFragment", "onStart")
    }

    private fun updateUnlockDialog(dialogState: DialogState?) {
        // A null state is ignored. A closed state dismisses any open dialog and drops the
        // reference.
        val state = dialogState ?: return
        if (state.isOpen) {
            showUnlockDialog(state)
            return
        }
        val dialog = unlockDialog
        if (dialog != null) {
            dialog.dismiss()
            unlockDialog = null
        }
    }

    private fun showUnlockDialog(dialogState: DialogState) {
        val activity = requireActivity()
        val builder = UnlockDialogBuilder(activity)
        // Dismissal from the dialog itself clears the reference, so a later closed state finds
        // nothing to dismiss.
        builder.onDismiss.subscribe { unlockDialog = null }
        // The state must be an UnlockDialogState. Any other DialogState fails this cast.
        val dialog = builder.create((dialogState as UnlockDialogState).info)
        dialog.show()
        unlockDialog = dialog
    }

    private fun openLandscapeCard(navigate: NavigationState) {
        // Only request code 16 opens the card. The same code is passed to startActivityForResult,
        // so the card's result returns through onActivityResult.
        if (navigate.requestCode != 16) return
        val intent = Intent(context, LandscapeCardActivity::class.java)
        val payload = navigate.args
        val payloadBundle = if (payload != null) {
            val map = payload.toMap()
            if (map != null) {
                BundleConverter.toBundle(map)
            } else {
                null
            }
        } else {
            null
        }
        // The card opens only when the args convert to a non-null map and bundle. Otherwise the
        // navigation is dropped.
        if (payloadBundle != null) {
            intent.putExtras(payloadBundle)
            startActivityForResult(intent, navigate.requestCode)
        }
    }

    private fun onScrollStateChange(scrollState: ScrollState) {
        val model = viewModel
        val items = model.categories.value as List<CategoryItemEntry>? ?: return
        // This stays -1 when no category id matches. With shouldSelect set, that -1 is still
        // passed to setSelectedPosition.
        var verticalIndex = -1
        var entryIndex = 0
        for (item in items) {
            if (item.id == scrollState.categoryId) {
                verticalIndex = entryIndex
                break
            }
            entryIndex += 1
        }
        // The horizontal index is only logged here. Selection moves only the vertical row.
        logInfo("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=$verticalIndex horizontal=${scrollState.itemIndex}")
        if (scrollState.shouldSelect) {
            setSelectedPosition(verticalIndex)
        }
    }

    private fun handleCategorySelect(state: CategoryItemState) {
        // Silent changes are skipped. Otherwise a linear scan finds the category's row, so an id
        // at position 2 refreshes row 2 only, and an unknown id does nothing.
        if (state.isSilent) return
        val model = viewModel
        val items = model.categories.value as List<CategoryItemEntry>? ?: return
        var verticalIndex = -1
        var entryIndex = 0
        for (item in items) {
            if (item.id == state.categoryId) {
                verticalIndex = entryIndex
                break
            }
            entryIndex += 1
        }
        if (verticalIndex < 0) return
        adapter.notifyItemRangeChanged(verticalIndex, 1)
    }

    private fun populateCategories(items: List<CategoryItemEntry>) {
        logInfo("LandscapeOrganizerBrowseFragment", "populateItems: categories=${items.size}")
        // Each call replaces the whole adapter, so a reload rebuilds every row instead of patching
        // the existing ones.
        adapter = createRowAdapter()
        val objectsAdapter = checkNotNull(adapter) as ArrayObjectAdapter
        for (categoryItem in items) {
            // Each row has its own presenter, but all of them share the same itemListener.
            val itemPresenter = LandscapeItemPresenter(itemListener)
            val rowAdapter = ArrayObjectAdapter(itemPresenter)
            val categoryCount = categoryItem.items.size
            for (categoryIndex in 0 until categoryCount) {
                val item = categoryItem.items.get(categoryIndex)
                // Each entry records its position within its category, together with the category
                // and the item.
                rowAdapter.add(CategoryItemRow(categoryIndex, categoryItem, item))
            }
            val header = HeaderItem(Localizer.translate(categoryItem.title))
            val row = ListRow(header, rowAdapter)
            objectsAdapter.add(row)
        }
    }

    private fun loadCategories() {
        val model = viewModel
        val items = model.categories.value as List<CategoryItemEntry>? ?: return
        populateCategories(items)
    }

    private fun createRowAdapter(): ArrayObjectAdapter {
        // Every row adapter built here shares the single ListRowPresenter.
        return ArrayObjectAdapter(rowPresenter)
    }
}
