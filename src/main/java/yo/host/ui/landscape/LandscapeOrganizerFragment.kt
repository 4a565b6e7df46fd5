/*
 * Shows the landscape organizer as a vertical list of categories. Each category is a title, an
 * optional strip of actions and a horizontally scrolling row of thumbnails. onViewCreated hooks
 * the OrganizerViewModel's callbacks into the adapter, the spinner, the unlock dialog, scrolling
 * and card navigation, then starts the model with the fragment's arguments. Taps and long presses
 * go back to the model, and card results return through onActivityResult mapped to the model's
 * codes. doCreateView must run first, because the callbacks and the item views use the list,
 * spinner and thumbnail loader it creates.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.BaseFragment
import app.onboarding.LandscapeShowcase
import dialog.UnlockDialogBuilder
import display.DisplayUtil
import i18n.Localizer
import platform.BundleConverter
import platform.BundleReader
import platform.Platform
import rs.core.event.Signal
import rs.lib.mp.pixi.PointF
import state.CategoryViewItem
import state.DialogState
import state.NavigationState
import thumbnail.ThumbnailLoader
import ui.ActivityResult
import util.Args
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.view.CategoryActionsView
import yo.landcape.ui.mp.organizer.viewmodel.CategoryItem
import yo.landcape.ui.mp.organizer.viewmodel.OrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.ScrollState
import yo.landcape.ui.mp.organizer.viewmodel.UnlockDialogState

/**
 * The phone's landscape organizer: a list of categories, each with its title, its actions and a
 * row of landscapes (thumbnail, title, a lock on the ones the licence does not open). The view
 * model does what a tap asks.
 */
class LandscapeOrganizerFragment : BaseFragment() {
    /** Dispatched with this fragment when it is attached, so the activity can reach its view model. */
    val attachEvent = Signal<Fragment>()

    /**
     * Set in onViewCreated; holders read it for clicks and for the category callback, and rows are
     * only bound once the model has delivered categories after that.
     */
    private lateinit var viewModel: OrganizerViewModel
    /**
     * Created in doCreateView and sized there; doDestroy checks isInitialized because the view may
     * never have been created.
     */
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    /**
     * The open unlock prompt, kept so that a new dialog state or doDestroy can dismiss it; cleared
     * when the dialog reports its dismissal.
     */
    private var unlockDialog: AlertDialog? = null
    /**
     * A field of the fragment, not of its view, so the same adapter and its items outlive a
     * recreated view.
     */
    private val adapter = CategoryAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Dispatched after super.onAttach so listeners receive a fragment that is already
        // attached.
        attachEvent.dispatch(this)
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        setTitle(Localizer.translate("Landscapes"))
        val root = FrameLayout(context)
        list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        root.addView(list)
        progress = ProgressBar(context)
        // 0x11 is Gravity.CENTER, so the 48 dp spinner sits in the middle of the list.
        root.addView(progress, FrameLayout.LayoutParams(DisplayUtil.dpToPx(48), DisplayUtil.dpToPx(48), 0x11))
        val loader = ThumbnailLoader(requireActivity())
        // Thumbnails are square, THUMBNAIL_DP converted to pixels: for example 96 dp at density 3
        // is 288 px, the same size the item views give their images.
        val size = DisplayUtil.dpToPx(THUMBNAIL_DP).toFloat()
        loader.setSize(PointF(size, size))
        thumbnailLoader = loader
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model lives in the fragment's ViewModelStore, so it survives a recreated view; its
        // second start() then only replays the list it already holds.
        val model = ViewModelProviders.of(this, ViewModelFactory.get()).get(OrganizerViewModel::class.java)
        viewModel = model
        // The adapter copies the model's current list; a list that is not yet set shows as empty.
        model.setOnCategoriesLoaded { adapter.setItems(model.categories.value.orEmpty()) }
        model.setOnProgressChange { progress.visibility = if (it.isLoading) View.VISIBLE else View.GONE }
        // Silent changes, which the model sends when a thumbnail loads, skip the full redraw.
        model.setOnItemStateChange { if (!it.isSilent) adapter.notifyDataSetChanged() }
        model.setOnUnlockDialogChange { updateUnlockDialog(it) }
        model.setOnScrollStateChange { onScrollStateChange(it) }
        model.setOnNavigate { openLandscapeCard(it) }
        // The arguments become Args; parseState reads "landscapeId" from them to choose the
        // landscape scrolled to first.
        val args = Args(BundleReader.toMap(arguments))
        model.start(OrganizerViewModel.parseState(args), args)
    }

    /** Opens the landscape card the view model asks for; its result goes back to the view model. */
    private fun openLandscapeCard(navigate: NavigationState) {
        // Without navigation arguments nothing opens.
        val args = navigate.args?.toMap() ?: return
        val intent = Intent(requireContext(), LandscapeCardActivity::class.java)
        intent.putExtras(BundleConverter.toBundle(args))
        @Suppress("DEPRECATION")
        startActivityForResult(intent, navigate.requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The card answers with the platform's codes; the view model takes the organizer's own.
        val code = when (resultCode) {
            Activity.RESULT_OK -> OrganizerViewModel.RESULT_OK
            // 11 is the organizer's own cancelled code, as listed in the view model's companion;
            // any other code passes through unchanged.
            Activity.RESULT_CANCELED -> 11
            else -> resultCode
        }
        // The card's result intent is attached, because the model reads its "landscapeId" extra.
        viewModel.onActivityResult(ActivityResult(requestCode, code).also { it.data = data })
    }

    override fun doDestroy() {
        unlockDialog?.dismiss()
        if (::thumbnailLoader.isInitialized) thumbnailLoader.dispose(false)
    }

    private fun onScrollStateChange(state: ScrollState) {
        // Looks up the category's row by id, and an unknown id scrolls nothing; only the vertical
        // list moves, so the item index is not applied here.
        val index = adapter.items.indexOfFirst { it.id == state.categoryId }
        if (index >= 0) list.scrollToPosition(index)
    }

    private fun updateUnlockDialog(state: DialogState?) {
        // Any dialog already shown is closed first, so at most one prompt is open; a null or
        // closed state leaves none.
        unlockDialog?.dismiss()
        unlockDialog = null
        if (state == null || !state.isOpen) return
        val builder = UnlockDialogBuilder(requireActivity())
        // Clears the field when the user dismisses the dialog, so later updates and doDestroy do
        // not act on a dismissed dialog.
        builder.onDismiss.add { _: Any? -> unlockDialog = null }
        // Precondition: an open state must be an UnlockDialogState, which is the only open kind
        // the model sends.
        val dialog = builder.create((state as UnlockDialogState).info)
        dialog.show()
        unlockDialog = dialog
    }

    /** The first time the user's category shows, its add button is introduced. */
    private fun introduceAdd(target: View) {
        val prefs = Platform.prefs
        // The flag lives in the platform preferences, so the showcase appears once per install; it
        // is written before showing, so a rebind cannot show it twice.
        if (prefs.getBoolean(SHOWCASE_SHOWN, false)) return
        prefs.edit().putBoolean(SHOWCASE_SHOWN, true).apply()
        LandscapeShowcase.createShowcase(requireActivity(), target) {}.show(requireActivity())
    }

    private inner class CategoryAdapter : RecyclerView.Adapter<CategoryHolder>() {
        /**
         * Replaced as a whole by setItems; onScrollStateChange searches it by category id.
         */
        var items: List<CategoryViewItem> = emptyList()
            private set

        fun setItems(value: List<CategoryViewItem>) {
            items = value
            // Refreshes the whole list, without diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        /**
         * Each holder builds its views in code; no layout is inflated.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder = CategoryHolder(parent.context)

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) = holder.bind(items[position])
    }

    private inner class CategoryHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val title = TextView(context)
        private val actions = CategoryActionsView(context, null)
        private val row = LinearLayout(context)

        init {
            val layout = itemView as LinearLayout
            layout.orientation = LinearLayout.VERTICAL
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            layout.layoutParams = RecyclerView.LayoutParams(-1, -2)
            title.textSize = 18f
            layout.addView(title)
            layout.addView(actions)
            val scroll = android.widget.HorizontalScrollView(context)
            scroll.addView(row)
            layout.addView(scroll)
        }

        fun bind(category: CategoryViewItem) {
            title.text = category.title
            // The actions strip shows only when adding or restoring is enabled; in the model, only
            // the user's own category turns on add.
            val hasActions = category.addEnabled || category.restoreEnabled
            actions.visibility = if (hasActions) View.VISIBLE else View.GONE
            if (hasActions) {
                actions.bind(bindingAdapterPosition, category, viewModel.categoryCallback)
                // Posted so the showcase targets a laid-out view; the attached check skips it if
                // the view has left the window by then.
                if (category.addEnabled) actions.post { if (actions.isAttachedToWindow) introduceAdd(actions) }
            }
            // The row is rebuilt on every bind, so each bind asks the loader for every thumbnail
            // again.
            row.removeAllViews()
            category.items.forEachIndexed { index, item -> row.addView(createItemView(index, item)) }
        }

        private fun createItemView(index: Int, item: CategoryItem): View {
            val context = row.context
            val view = LinearLayout(context)
            view.orientation = LinearLayout.VERTICAL
            val size = DisplayUtil.dpToPx(THUMBNAIL_DP)
            val image = ImageView(context)
            view.addView(image, LinearLayout.LayoutParams(size, size))
            val label = TextView(context)
            // A locked item gets a second line with the translated "Full Version".
            label.text = if (item.isLocked) item.title + "\n" + Localizer.translate("Full Version") else item.title
            view.addView(label)
            // The content description carries the landscape id.
            view.contentDescription = item.landscapeId
            // index is the item's position in its category row; the model logs it and either opens
            // the unlock prompt or finishes with the landscape.
            view.setOnClickListener { viewModel.onItemClick(index, item) }
            view.setOnLongClickListener { viewModel.onItemLongClick(index, item) }
            // The loader is given the row index, the item and the image view to fill.
            thumbnailLoader.load(index, item, image)
            return view
        }
    }

    companion object {
        /**
         * Shared by the loader's size and each thumbnail view, so both match.
         */
        private const val THUMBNAIL_DP = 96
        /**
         * The preference key that records that the add showcase was shown.
         */
        private const val SHOWCASE_SHOWN = "landscapeOrganizer.addShowcaseShown"
    }
}
