/*
 * Shows a landscape card as a RecyclerView whose ConcatAdapter stacks a header row, comment rows,
 * a load-more footer and placeholder rows. The header is rebuilt from cover, switches, buttons and
 * toolbar each time the header adapter binds it. LandscapeCardViewModel drives most state: the
 * fragment registers its callbacks in onCreate and onViewCreated, loads the card from the
 * arguments, and reacts as landscape, menu, button and binding values change. Cover and comment
 * state come from CoverViewModel and CommentsViewModel, and child fragments found by tag are
 * attached to views once the header exists. Sharing waits on cover and manifest loading through
 * the sharePending flag before handing the card to the share controller.
 */
package app.landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import platform.BundleReader.toMap as bundleToMap
import platform.BundleConverter.toBundle as mapToBundle
import androidutil.tintedIcon
import ui.ResourceMapper.toToastLength as toastDuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import appconfig.AppBuild
import apphost.AppHost
import util.Args as DataMap
import card.CoverViewModel
import card.LandscapeCardViewModel
import carddialogs.CardDialogs
import cardmodel.CardMenuState
import cardmodel.LandscapeCardData
import cardstate.ActivityRequest
import state.ButtonState
import state.SubmitStatus as CommentsLoadingStatus
import cardstate.DialogRequest
import cardstate.SwitchState
import cardstate.ToastMessage
import cardui.R
import cover.CoverFragment
import cover.FooterViewAdapter
import cover.FooterViewHolder
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import cardview.LandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import com.google.android.material.button.MaterialButton
import app.events.CommentsAdapterItem
import commentmodel.CommentItem
import commentmodel.CommentsViewModel
import commentmodel.SignInViewModel
import app.comments.CommentFragment as CommentEditFragment
import app.comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import commentsfeature.CommentsFeature
import app.host.BaseFragment
import commonui.GeoLandscapeBindingDialog
import commonui.MenuItemModel
import commonui.TextInputDialog
import cover.CoverBitmapLoader
import device.Device as DeviceProfile
import fragmentutil.removeFragmentByTag
import i18n.Localizer as Texts
import insets.WindowInsetsHelper
import landscapeui.LandscapeItemId
import landscapeui.LandscapeShare
import app.ui2.LandscapeSharer as LandscapeShareTask
import landscapeui.MenuDialog
import landscapeui.MenuItemAdapter
import layoututil.CardDimensions
import layoututil.MenuTinter
import listui.CardItemDecoration
import errors.ErrorReporter
import navigation.createActivityIntent
import navigation.readActivityResult
import app.subscription.StoreLauncher as PurchaseScreens
import app.sylefen.RewardedVideoWaitDialog as RewardedVideoController
import rs.core.MpLogger
import rs.core.event.createListener
import app.logging.Logger.logDebug
import app.logging.Logger.logInfo
import rs.lib.mp.pixi.PointF as Size
import toolbarutil.BackNavigationListener
import viewutils.ViewUtils.layoutInflaterOf
import viewutils.ViewUtils.onNextLayout
import viewutils.ViewUtils.setVisible
import viewutils.ViewUtils.setShown as setVisibleOrInvisible
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import baseui.R as BaseR
import yo.app.R as AppR

/**
 * View lookups go through getters rather than cached fields, so each access finds the view that
 * currently exists under rootView or headerView.
 */
class LandscapeCardFragment : BaseFragment() {

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    private lateinit var coverShareController: LandscapeCoverShareController
    /**
     * Taken from the activity's ViewModelProvider in onCreate, so other fragments of the same
     * activity share it; the three view models below are scoped to this fragment.
     */
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var viewModel: LandscapeCardViewModel

    /**
     * Bitmap loader for the landscape-layout cover. bindCoverImage replaces it on each call, and
     * bindCover and onDestroyView dispose it.
     */
    private var coverPreview: CoverBitmapLoader? = null

    /**
     * Assigned in doCreateView; every view getter below reads through it, so none of them may be
     * used before the view is created.
     */
    private lateinit var rootView: ViewGroup

    /**
     * Lazy because computeCoverSize needs requireContext. It is computed on first use and then
     * kept for the fragment's life, even across configuration changes.
     */
    private val coverSize: Int by lazy { computeCoverSize() }

    /**
     * Status bar color captured in setupToolbar just before the portrait layout paints the bar
     * black; onHiddenChanged(true) puts it back. It stays 0 until setupToolbar runs in portrait.
     */
    private var savedStatusBarColor = 0

    // Status bar color used in the portrait layout
    private val blackColor = Color.BLACK

    /**
     * The row view passed in by HeaderViewHolder.Listener.onBound. It is null before the first
     * bind, after onDestroyView, and after an orientation change outside the dialog activity;
     * header handlers check it and return early.
     */
    private var headerView: View? = null

    /**
     * Looked up by tag on each read, and the cast throws when no fragment has that tag, so it is
     * only read after onViewCreated added it or the fragment manager restored it.
     */
    private val commentsFragment get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    /**
     * Index 3 holds the placeholder adapter because doCreateView adds header, comments, footer and
     * placeholder in that order; the index getters here depend on that order.
     */
    private val placeholderAdapter get() = commentsAdapter.adapters[3] as PlaceholderViewAdapter

    private val recyclerView: RecyclerView get() = rootView.findViewById(AppR.id.recycler_view)
    /**
     * checkNotNull throws if this is read before doCreateView has set the ConcatAdapter on the
     * list.
     */
    private val commentsAdapter get() = checkNotNull(recyclerView.adapter) as ConcatAdapter
    /**
     * Header adapter at index 0, so every comment row sits one position after its index in the
     * comments adapter.
     */
    private val headerAdapter get() = commentsAdapter.adapters[0] as HeaderViewAdapter
    private val commentsCardAdapter get() = commentsAdapter.adapters[1] as CommentsAdapter
    /**
     * Added with commitNow in doCreateView on every view creation, so it exists whenever the view
     * does.
     */
    private val replyFragment get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    private val footerAdapter get() = commentsAdapter.adapters[2] as FooterViewAdapter
    /**
     * Present only after onViewCreated added it on a fresh start, or after the fragment manager
     * restored it.
     */
    private val serverInfoFragment get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    private val commentEditFragment get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment

    private val progressView: ProgressView get() = rootView.findViewById(R.id.progress)

    /**
     * checkNotNull throws when headerView is null, so callers must already know the header is
     * bound.
     */
    private val coverContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.cover_container))

    private val coverImage: ImageView?
        get() = coverContainer.findViewById(R.id.cover_image)

    /**
     * Each read also sets the bold typeface on the caption. It returns null when no header is
     * bound.
     */
    private val captionView: TextView?
        get() {
            val view = headerView?.findViewById<TextView>(R.id.caption) ?: return null
            view.typeface = Typeface.DEFAULT_BOLD
            return view
        }

    private val infoContainer: ViewGroup? get() = headerView?.findViewById(R.id.info_container)
    private val primaryInfoView: View? get() = headerView?.findViewById(R.id.primary_info)
    private val secondaryInfoView: View? get() = headerView?.findViewById(R.id.secondary_info)

    /**
     * These three button getters throw without a header; loadingObserver checks headerView before
     * using them.
     */
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login_button))
    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout_button))
    private val regionButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.region_button))

    /**
     * The last confirmation dialog shown, kept so onDestroyView can dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * True while a share waits for the cover or the manifest to load. onShareClick ignores clicks
     * while it is set, and onManifestLoaded and onCoverLoadingFinished consume it.
     */
    private var sharePending = false
    /**
     * Non-null while a rewarded video controller is showing; onPause and onResume forward to it.
     */
    private var rewardedVideoDialog: RewardedVideoController? = null

    init {
        // Gives BaseFragment's logging the same tag used by the logInfo calls in this class.
        setLogTag(LOG)
    }

    /**
     * Receives the signed-in flag and shows exactly one of the logout and login buttons.
     * checkNotNull throws on a null value, and nothing changes while no header is bound.
     */
    private val loadingObserver: (Boolean?) -> Unit = { signedIn ->
        checkNotNull(signedIn)
        if (headerView != null) {
            setVisible(logoutButton, signedIn)
            setVisible(loginButton, !signedIn)
        }
    }

    /**
     * In portrait the card goes to coverViewModel, which feeds CoverFragment; in landscape the
     * cover image is reloaded here. bindSwitches runs either way but returns early without a
     * header.
     */
    private val landscapeListener: (LandscapeCardData?) -> Unit = { card ->
        checkNotNull(card)
        if (headerView != null) {
            if (isPortraitLayout) {
                coverViewModel.setLandscape(card)
            } else {
                bindCoverImage()
            }
        }
        bindSwitches(card)
    }

    /**
     * Any change to the comments list clears the placeholder rows that doCreateView added for
     * scrollToComments, so real comments take their place. When MpLogger.rd is set, the login
     * button is also shown for signed-out users.
     */
    private val commentsListObserver: (List<*>) -> Unit = {
        if (MpLogger.rd) {
            if (!commentsViewModel.isSignedIn().value) {
                setVisibleOrInvisible(loginButton, true)
            }
        }
        placeholderAdapter.setCount(0)
    }

    /**
     * Shows the "Please wait..." progress while the comments view model is busy and hides it
     * afterwards.
     */
    private val signInStateObserver: (Boolean?) -> Unit = { busy ->
        checkNotNull(busy)
        if (busy) {
            showProgressText()
        } else {
            hideProgress()
        }
    }

    /**
     * Both listeners are held in fields so bindCover can remove these same instances before
     * addCoverFragment adds them again. This one receives the isLoading flag.
     */
    private val finishListener = createListener<Boolean> { onCoverLoadingStateChanged(it) }

    /**
     * Receives the isLoaded flag from coverViewModel.
     */
    private val coverLoadingListener = createListener<Boolean> { onCoverLoadingFinished(it) }

    /**
     * Assigned in onHeaderViewBound each time the header binds; onSelectedIdChanged writes its
     * summary.
     */
    private lateinit var bindingProperty: PropertyView
    /**
     * Non-null while the binding dialog is showing; updateDialog compares its presence with the
     * requested show flag.
     */
    private var landscapeDialog: Dialog? = null

    /**
     * Assigned in setupToolbar; tintToolbarChildren iterates its children.
     */
    private lateinit var toolbar: Toolbar

    /**
     * Last orientation seen, so onConfigurationChanged can tell a real rotation from other
     * changes. It is -1 until onCreate records the current value.
     */
    private var orientation = -1

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = R.layout.landscape_card_fragment

        logInfo(LOG, "doCreateView: isPortrait=$isPortraitLayout")

        // Orientation values other than portrait and landscape are only reported in debug builds;
        // release builds go on unchanged.
        val o = resources.configuration.orientation
        val isUnexpectedOrientation = (o != Configuration.ORIENTATION_PORTRAIT && o != Configuration.ORIENTATION_LANDSCAPE)
        if (AppBuild.isDebug && isUnexpectedOrientation) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $o"))
        }

        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(layout, container, false) as ViewGroup

        val activity = requireActivity() as AppCompatActivity

        // commitNow puts the ReplyFragment into the manager at once, so it can be attached to the
        // reply container right away and the replyFragment getter finds it.
        val replyFragment = ReplyFragment()
        val replyFragmentView = rootView.findViewById<ViewGroup>(R.id.reply_container)
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        replyFragment.attach(replyFragmentView)

        // A new controller for each view; onDestroyView disposes it.
        coverShareController = LandscapeCoverShareController(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(CardItemDecoration(activity))
        // onRootTouch returns true only when a lifted finger closes an expanded reply panel; other
        // touches reach the list.
        recyclerView.setOnTouchListener { _, event -> onRootTouch(event) }

        // SHARED_STABLE_IDS requires child adapters to report stable ids that stay unique across
        // adapters, which is why the header, footer and placeholder adapters enable stable ids.
        // Isolated view types keep each child's view type numbers apart.
        val commentsAdapter = ConcatAdapter(
            ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build()
        )
        // The order of the addAdapter calls fixes the indices 0 to 3 used by the adapter getters.
        val headerAdapter = createHeaderAdapter()
        commentsAdapter.addAdapter(headerAdapter)
        commentsAdapter.addAdapter(CommentsAdapter())

        val footerListener = object : FooterViewHolder.Listener {
            // The footer's load-more button asks the comments view model for the next page.
            override fun onLoadMoreClick() { commentsViewModel.loadMore() }
        }
        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        footerAdapter.setListener(footerListener)
        commentsAdapter.addAdapter(footerAdapter)

        val placeholderAdapter = PlaceholderViewAdapter()
        placeholderAdapter.setHasStableIds(true)
        commentsAdapter.addAdapter(placeholderAdapter)

        recyclerView.adapter = commentsAdapter

        // Placeholders make the list tall enough to scroll the comments header to the top before
        // comments arrive. For example, a 2000 px display with 150 px placeholders gives 2000 /
        // 150 + 1 = 14 rows under integer division. commentsListObserver sets the count back to 0.
        if (shouldScrollToComments()) {
            val minListHeight = resources.getDimensionPixelSize(R.dimen.comment_placeholder_height)
            placeholderAdapter.setCount(resources.displayMetrics.heightPixels / minListHeight + 1)
        }

        WindowInsetsHelper.applyInsets(rootView)
        return rootView
    }

    override fun doDestroy() {
        // Drops the listeners on the cover loading flags. The commentsViewModel check is needed
        // because lateinit access throws if onCreate never assigned it.
        coverViewModel.isLoading().removeAll()
        coverViewModel.isLoaded().removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.isSignedIn().removeListener(loadingObserver)
        }
        super.doDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results return before super is called. An OK result must carry data, or
        // checkNotNull throws.
        if (resultCode != Activity.RESULT_OK) return
        val result = readActivityResult(checkNotNull(data))
        // Only request code 4 is passed on to the view model; other codes only reach super.
        if (requestCode == 4) {
            viewModel.handleResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A real rotation is detected by comparing with the stored orientation, not from the
        // isPortraitLayout value that is logged.
        val orientationChanged = orientation != newConfig.orientation
        logInfo(LOG, "onConfigurationChanged: isPortrait=$isPortraitLayout, orientationChanged=$orientationChanged")
        val isDialogActivity = requireActivity() is LandscapeCardDialogActivity
        // After a rotation outside the dialog activity the header reference is dropped, so
        // handlers stop touching the old row until the header binds again.
        if (orientationChanged && !isDialogActivity) {
            headerView = null
        }
        orientation = newConfig.orientation
        // Runs on every configuration change, whether or not the orientation changed.
        headerAdapter.refresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Baseline for the rotation check in onConfigurationChanged.
        orientation = resources.configuration.orientation
        // Scoped to this fragment, so the same instance survives configuration changes while the
        // fragment does.
        viewModel = androidx.lifecycle.ViewModelProvider(this).get(LandscapeCardViewModel::class.java)
        viewModel.confirmRequest().addListener { showConfirmDialog(it) }
        viewModel.setOnProgressChanged {
            if (it) {
                showProgressText()
            } else {
                hideProgress()
            }
        }
        // The finish data becomes the activity result: its args map is converted to a Bundle, and
        // its uri string is parsed only when present.
        viewModel.setOnFinish { data ->
            val code = data.resultCode
            val bundle = mapToBundle(data.args.toMap())
            val uri = data.uri
            finishWithCode(code, bundle, if (uri != null) Uri.parse(uri) else null)
        }
        viewModel.setOnToast { showToastResult(it) }
        viewModel.pickerRequest().addListener { showPickerDialog(it) }
        viewModel.setOnUnlockRequest { showUnlockScreen() }

        val activity = requireActivity()

        commentsViewModel = androidx.lifecycle.ViewModelProvider(this).get(CommentsViewModel::class.java)
        coverViewModel = androidx.lifecycle.ViewModelProvider(this).get(CoverViewModel::class.java)
        // The caption text and the two info-panel flags come from the cover view model. Each flag
        // change also recomputes the visibility of the container around them.
        coverViewModel.caption.addListener { onNameChanged(it) }
        coverViewModel.isPrimaryInfoVisible.addListener { visible ->
            primaryInfoView?.visibility = if (visible) View.VISIBLE else View.GONE
            updateFooterVisibility()
        }
        coverViewModel.isSecondaryInfoVisible.addListener { visible ->
            secondaryInfoView?.visibility = if (visible) View.VISIBLE else View.GONE
            updateFooterVisibility()
        }
        // Activity scope lets the sign-in state outlive this fragment.
        signInViewModel = androidx.lifecycle.ViewModelProvider(activity).get(SignInViewModel::class.java)

        // Makes the fragment contribute the options menu built in onCreateOptionsMenu.
        setMenuEnabled(true)
        viewModel.setOnOpenActivity { openActivity(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // TV devices get no options menu at all.
        if (DeviceProfile.isTv()) return
        // The menu is rebuilt from the current menu state on every call, so old items never pile
        // up.
        menu.clear()
        // Action items are shown in the toolbar with opaque white icons; the rest go to the
        // overflow with the menu tint color. Every item gets order 1, so insertion order decides
        // placement.
        val actionsState = viewModel.menuState().value as CardMenuState

        val activity = requireActivity()
        val actionsList = actionsState.actions.list()
        val visibleActions = actionsList.filter { it.isShownAsAction }
        val hiddenActions = actionsList.filterNot { it.isShownAsAction }

        val context = requireContext()

        for (action in visibleActions) {
            val item = menu.add(0, action.id, 1, action.title)
            val icon = CardDialogs.iconFor(action.id)
            item.setIcon(tintedIcon(activity, icon, 0xffffffff.toInt()))
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        for (action in hiddenActions) {
            val item = menu.add(0, action.id, 1, action.title)
            val icon = CardDialogs.iconFor(action.id)
            item.setIcon(tintedIcon(activity, icon, ContextCompat.getColor(context, BaseR.color.menu_icon_tint)))
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        // After the menu is tinted, the toolbar children get the item background color.
        MenuTinter.apply(menu)
        tintToolbarChildren()
    }

    override fun onDestroyView() {
        // Teardown dismisses dialogs and releases loaders before the view references are dropped.
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }
        coverShareController.dispose()

        coverPreview?.let {
            it.dispose()
            coverPreview = null
        }

        // The sign-in view model is released only when MpLogger.rd is set.
        if (MpLogger.rd) {
            signInViewModel.release()
        }
        // These observers are added in onHeaderViewBound, so their removal is tied to a bound
        // header.
        if (headerView != null) {
            commentsViewModel.isBusy().removeListener(signInStateObserver)
            commentsViewModel.comments().removeListener(commentsListObserver)
        }
        rewardedVideoDialog?.dispose()
        rewardedVideoDialog = null
        // The binding removals pass new function references, so they detach the earlier listeners
        // only if the event type compares references by receiver and function. The landscape
        // listener added in onViewCreated is held in a property and removed through it.
        viewModel.bindingViewModel().show.removeListener(::updateDialog)
        viewModel.bindingViewModel().selectedId.removeListener(::onSelectedIdChanged)
        viewModel.landscape().removeListener(landscapeListener)

        // Tells the view model the view is gone; after headerView is cleared, late callbacks
        // return early.
        viewModel.onViewDestroyed()

        headerView = null

        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortraitLayout
        // Hiding restores the saved status bar color and unlocks the activity orientation. Showing
        // again repaints the bar black only in portrait.
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        if (isPortrait) {
            activity.window.statusBarColor = blackColor
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Known ids are handled and return true: this group goes to the view model, 16 starts a
        // share, and 2 opens the surprise menu. Other ids go to super.
        when (item.itemId) {
            1, 4096, 65536, 1048576, 16777216, 268435456 -> {
                viewModel.onMenuItemClick(item.itemId)
            }
            16 -> {
                onShareClick()
            }
            2 -> {
                showSurpriseMenu()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Keeps rewarded video playback in step with the fragment's lifecycle.
        rewardedVideoDialog?.rewardedViewModel()?.pause()
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoDialog?.rewardedViewModel()?.resume()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only the first one.
        viewModel.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are registered before load, so values that load publishes are not missed.
        viewModel.landscape().addListener(landscapeListener)
        viewModel.setOnLoginPanelVisibilityChanged { onLoginPanelVisibilityChanged(it) }
        viewModel.setOnActionButtonChanged { onActionButtonChanged(it) }
        viewModel.setOnSettingsButtonChanged { onSettingsButtonChanged(it) }
        viewModel.setOnManifestLoaded { onManifestLoaded(it) }

        // Without arguments, the card falls back to a fixed landscape item id and the currently
        // selected location.
        val args = arguments?.let { bundleToMap(it) } ?: mapOf(
            "item" to LandscapeItemId.fromId("com.yowindow.village").serialize(),
            "locationId" to YoModel.locationManager.selectedLocationId()
        )
        viewModel.load(DataMap(args))
        viewModel.bindingViewModel().show.addListener(::updateDialog)
        viewModel.bindingViewModel().selectedId.addListener(::onSelectedIdChanged)

        // When load leaves no card value, no child fragments are added and the comment callbacks
        // below are not set.
        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return

        // Child fragments are added only on a fresh start; after a restore the fragment manager
        // brings them back under the same tags.
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(landscapeContext)
            childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commitNow()

            val commentsFragment = CommentsFragment.newInstance(landscapeContext.commentsId, getCommentHex(), getDomain())
            childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commitNow()

            val commentEditFragment = CommentEditFragment()
            childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commitNow()
        }
        // Callbacks are set on every view creation, including after a restore, and the comments
        // fragment must exist by tag at this point.
        commentsFragment.setOnLoadingStatus { onCommentLoadingStatus(it) }
        commentsFragment.setOnError { onErrorMessage(it) }
    }

    override fun doBackPressed(): Boolean {
        // The view model gets the first chance to consume back presses.
        if (viewModel.onBackPressed()) {
            return true
        }
        return super.doBackPressed()
    }

    // -----------------------------------------------------------------------
    // Handlers
    // -----------------------------------------------------------------------

    private fun onSelectedIdChanged(selectedId: String?) {
        // An unmatched or null id yields a null summary, which clears the text.
        val item = viewModel.bindingViewModel().items.firstOrNull { it.id == selectedId }
        bindingProperty.summary = item?.label
    }

    private fun onManifestLoaded(loaded: Boolean) {
        // A waiting share consumes the flag here: a loaded manifest resumes the share, and a
        // failed load shows an error toast. The menu and cover info are not refreshed on this
        // path.
        if (sharePending) {
            logInfo(LOG, "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (loaded) {
                startShare()
                return
            }
            showErrorToast()
            return
        }

        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return
        // Without a pending share, the menu is refreshed, and the cover info too once the card has
        // info.
        updateMenu()
        val info = landscapeContext.info ?: return
        coverViewModel.updateInfo(info)
    }

    // -----------------------------------------------------------------------
    // Header
    // -----------------------------------------------------------------------

    private fun onHeaderViewBound(headerView: View) {
        // Entry point for all header setup, called each time the header row binds. It returns
        // after storing headerView when there is no card yet. viewModel.onViewReady runs last,
        // once everything else is wired.
        logInfo(LOG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        this.headerView = headerView
        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return
        // The comments header row shows only when the card has comments and the comments feature
        // is enabled.
        setVisibleOrInvisible(requireHeaderRow(), landscapeContext.hasComments() && CommentsFeature.isEnabled())
        setupToolbar()
        bindCover(headerView)
        setTitle(viewModel.title)

        bindSwitches(viewModel.landscape().value as LandscapeCardData?)
        updateMenu()

        logoutButton.text = Texts.translate("Logout")
        logoutButton.setOnClickListener { commentsViewModel.signOut() }
        loginButton.text = Texts.translate("Login")
        loginButton.setOnClickListener { onSignInClick(it) }
        regionButton.text = Texts.translate("Region")
        regionButton.setOnClickListener { commentsViewModel.selectRegion() }
        // Login starts hidden and logout hidden; loadingObserver picks the right one once the
        // signed-in value arrives.
        setVisibleOrInvisible(loginButton, false)
        setVisible(logoutButton, false)
        setVisible(regionButton, AppBuild.isRegionSelectorEnabled)
        // The scroll waits for the next layout, so the header row's top offset is known.
        if (shouldScrollToComments()) {
            onNextLayout(requireHeaderRow()) { scrollToHeaderTop() }
        }
        commentsViewModel.setOnEditNameRequest { showNameDialog(it) }
        // Checked because the header can rebind, for example after rotation, and the listener must
        // not be added twice. The busy and comments observers are guarded the same way.
        if (!commentsViewModel.isSignedIn().hasListener(loadingObserver)) {
            commentsViewModel.isSignedIn().addListener(loadingObserver)
        }
        commentsViewModel.setOnReplyRequest { index, item -> onReplyRequested(index, item) }
        if (!commentsViewModel.isBusy().hasListener(signInStateObserver)) {
            commentsViewModel.isBusy().addListener(signInStateObserver)
        }
        if (!commentsViewModel.comments().hasListener(commentsListObserver)) {
            commentsViewModel.comments().addListener(commentsListObserver)
        }
        signInViewModel.setOnSignInProgress { updateLogoutEnabled(it) }
        // Found again on every bind, so it always refers to the current header row.
        bindingProperty = headerView.findViewById(R.id.binding_property)
        if (viewModel.isBindingEnabled()) {
            bindPropertyView()
        }
        // Adds the server info section only when the view model asks for it.
        addOptionalSection(headerView)

        if (landscapeContext.hasComments() && CommentsFeature.isEnabled()) {
            // The comment editor is attached to the comments header row only when comments are
            // shown.
            commentEditFragment.attach(requireHeaderRow())
        }

        initComments()

        viewModel.onViewReady()
    }

    private fun bindPropertyView() {
        // Fills the binding row's title and current selection. A click sets the show flag, and
        // updateDialog then opens the dialog.
        val padding = resources.getDimensionPixelSize(BaseR.dimen.base_padding)
        val propertyView = bindingProperty
        propertyView.setTopBottomPadding(padding)
        propertyView.setTitle(viewModel.bindingViewModel().title)
        setVisible(propertyView, viewModel.isBindingEnabled())
        propertyView.summary = viewModel.bindingViewModel().findSelectedItem().label
        propertyView.setOnClickListener { viewModel.bindingViewModel().show.value = true }
    }

    private fun addOptionalSection(headerView: View) {
        // The section is inflated against the fragment view only for layout params, then added to
        // the header's container and handed to the server info fragment.
        if (!viewModel.isServerInfoVisible()) return
        val inflater = layoutInflaterOf(headerView)
        val layout = R.layout.server_info
        val section = inflater.inflate(layout, view as ViewGroup, false) as ViewGroup

        headerView.findViewById<ViewGroup>(R.id.server_info_container).addView(section)
        serverInfoFragment.attach(section)
    }

    private fun bindCover(headerView: View) {
        // The cover may be rebound, so the old loading listeners and bitmap loader are dropped
        // before the layout-specific cover is set up.
        coverViewModel.isLoading().remove(finishListener)
        coverViewModel.isLoaded().remove(coverLoadingListener)
        coverPreview?.dispose()
        // Portrait uses a child CoverFragment; the landscape layout loads a bitmap directly into
        // the cover image.
        if (isPortraitLayout) {
            addCoverFragment(headerView as ViewGroup)
            return
        }
        bindCoverImage()
    }

    private fun addCoverFragment(group: ViewGroup) {
        // Any earlier CoverFragment is removed first, so only one is registered under the tag.
        // commitNow lets bindView run straight after.
        removeFragmentByTag(childFragmentManager, "CoverFragment")
        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return
        val coverFragment = CoverFragment.newInstance(landscapeContext)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
        val view = layoutInflaterOf(group).inflate(R.layout.cover_view, group, false)
        group.findViewById<ViewGroup>(R.id.cover_fragment_container).addView(view)
        // In portrait the whole header row is clickable.
        group.setOnClickListener { viewModel.onHeaderClick() }
        coverFragment.bindView(view)
        // The listeners removed in bindCover are added back for this cover.
        coverViewModel.isLoading().add(finishListener)
        coverViewModel.isLoaded().add(coverLoadingListener)
    }

    /**
     * The container is cleared before switches are added, so each call leaves a single set of
     * views. Entries that are not SwitchState are skipped, but index still counts them, so
     * onSwitchChanged receives the position in the full list.
     */
    private fun bindSwitches(landscapeContext: LandscapeCardData?) {
        checkNotNull(landscapeContext)
        // Returns when no header is bound. An empty list hides the container and leaves any
        // existing views as they are.
        val container = headerView?.findViewById<ViewGroup>(R.id.switches_container) ?: return
        val list = viewModel.switches()
        if (list.isEmpty()) {
            setVisible(container, false)
            return
        }
        setVisible(container, true)
        container.removeAllViews()
        list.forEachIndexed { index, state ->
            if (state is SwitchState) {
                val switchView = YoSwitch(requireContext())
                switchView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                switchView.summary = null
                switchView.text = state.text
                switchView.isChecked = state.isChecked
                // The captured index is the position in the full switches list.
                switchView.setOnCheckedChangeListener { _, checked -> viewModel.onSwitchChanged(index, checked) }
                container.addView(switchView)
            }
        }
    }

    private fun setupToolbar() {
        // setSupportActionBar routes the options menu into this toolbar. The back arrow uses
        // BackNavigationListener.
        val headerView = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = headerView.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackNavigationListener(activity))

        val isPortrait = isPortraitLayout

        // set toolbar and status bar color in portrait
        if (isPortrait) {
            // Portrait gives the toolbar its own background and tints its current children.
            val headerHolderBackgroundColor = ContextCompat.getColor(activity, R.color.toolbar_background)
            toolbar.setBackgroundColor(headerHolderBackgroundColor)
            tintToolbarChildren()
        }

        if (isPortrait) {
            // The bar color is saved before it is overwritten, so onHiddenChanged can restore it.
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = blackColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun tintToolbarChildren() {
        val activity = requireActivity()
        // Needs toolbar assigned by setupToolbar. Each direct child gets the item background
        // color.
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, BaseR.color.toolbar_item_background))
        }
    }

    private fun scrollToHeaderTop() {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Scrolls so the comments header row sits at the top of the list. If the row starts 800 px
        // into the header, header position 0 is placed at -800.
        layoutManager.scrollToPositionWithOffset(0, -requireHeaderRow().top)
    }

    /**
     * Throws when no header is bound.
     */
    private fun requireHeaderRow(): View =
        checkNotNull(headerView?.findViewById<View>(R.id.comments_header))

    private fun initComments() {
        val landscapeContext = viewModel.landscape().value as LandscapeCardData?
        if (landscapeContext != null && landscapeContext.hasComments() && CommentsFeature.isEnabled()) {
            attachComments()
        }
    }

    private fun attachComments() {
        // Showing the reply panel also toggles the comments header row. The comments fragment
        // drives the list and the comments adapter at index 1.
        replyFragment.setOnVisibilityChanged { setVisibleOrInvisible(requireHeaderRow(), it) }
        commentsFragment.attach(recyclerView, commentsCardAdapter)
    }

    private fun onActionButtonChanged(state: ButtonState) {
        // The icon is cleared and the click handler set only when the button is visible.
        val button = headerView?.findViewById<MaterialButton>(R.id.action_button) ?: return
        setVisible(button, state.isVisible)
        if (state.isVisible) {
            button.icon = null
            button.text = state.text
            button.setOnClickListener { viewModel.onActionButtonClick() }
        }
    }

    // -----------------------------------------------------------------------
    // Share
    // -----------------------------------------------------------------------

    private fun onShareClick() {
        logInfo(LOG, "onShareClick")
        // A second share while one is pending is logged and ignored by the return below.
        if (sharePending) logInfo(LOG, "onShareClick: share already pending")

        if (sharePending) return

        // Throws when no card is loaded.
        val o = checkNotNull(viewModel.landscape().value) as LandscapeCardData
        val isContentUrl = LandscapeInfo.Companion.isContentUrl(o.landscapeId)
        val isLocal = LandscapeInfo.Companion.isLocal(o.landscapeId)
        // Content-url and local landscapes skip the cover and manifest checks and share through a
        // LandscapeShare task.
        if (!isContentUrl && !isLocal) {
            val isCoverLoading = coverViewModel.isLoading().value
            val isContentLoaded = coverViewModel.isLoaded().value
            logInfo(LOG, "onShareClick: isLoading=$isCoverLoading isLoaded=$isContentLoaded")
            // The three waiting cases: the cover is loading, so wait; the cover is not loaded, so
            // wait and start loading it; the cover is loaded but has no manifest, so wait for the
            // manifest. Otherwise the share starts now.
            if (coverViewModel.isLoading().value as Boolean) {
                sharePending = true
            } else if (!(coverViewModel.isLoaded().value as Boolean)) {
                sharePending = true
                coverViewModel.loadCover()
            } else {
                val landscapeInfo = checkNotNull(o.info)
                if (!landscapeInfo.hasManifest) {
                    sharePending = true
                    markSharePending()
                }
            }
            // While waiting, the progress view stays up until a load callback resumes or fails the
            // share.
            if (sharePending) {
                setVisible(progressView, true)
            } else {
                startShare()
            }
        } else {
            setVisible(progressView, true)
            val task = LandscapeShare.create(getLandscapeInfo())
            // The finish subscription hides progress and launches the task's result intent.
            task.onFinishSignal.subscribe { onShareFinished(task) }
            task.start()
        }
    }

    private fun onShareFinished(share: LandscapeShareTask) {
        // Launched with the same request code that launchActivityForResult uses; a null result
        // intent launches nothing.
        setVisible(progressView, false)
        share.resultIntent()?.let { startActivityForResult(it, 11) }
    }

    private fun markSharePending() {
        // onManifestLoaded resumes the share once the manifest load reports back.
        sharePending = true
        viewModel.loadManifest()
    }

    private fun startShare() {
        // The flag is cleared first. The controller's callbacks are set again on each share, and
        // sharing is skipped if the card is gone.
        logInfo(LOG, "startShare")
        sharePending = false
        coverShareController.onError = { showErrorToast(it) }
        coverShareController.onProgress = { setProgressVisible(it) }
        coverShareController.onStartActivity = { launchActivityForResult(it) }
        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return
        coverShareController.share(landscapeContext)
    }

    /**
     * Throws when there is no card or the card has no info.
     */
    private fun getLandscapeInfo(): LandscapeInfo =
        checkNotNull((viewModel.landscape().value as LandscapeCardData?)?.info)

    // -----------------------------------------------------------------------
    // UI helpers
    // -----------------------------------------------------------------------

    private fun onCoverLoadingStateChanged(loading: Boolean) {
        // Progress follows the loading flag only while a share is waiting.
        logInfo(LOG, "onCoverLoading: loading=$loading isSharePending=$sharePending")
        if (sharePending) setProgressVisible(loading)
        else sharePending = false
    }

    private fun onCoverLoadingFinished(loaded: Boolean) {
        // With a share pending: a loaded cover with a manifest starts the share; a loaded cover
        // without one requests the manifest and returns, keeping the flag set; a failed load shows
        // an error toast. Every other path ends with the flag cleared.
        logInfo(LOG, "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        val landscapeContext = viewModel.landscape().value as LandscapeCardData? ?: return
        if (sharePending) {
            if (loaded) {
                val landscapeInfo = checkNotNull(landscapeContext.info)
                if (!landscapeInfo.hasManifest) {
                    markSharePending()
                    return
                }
                startShare()
            } else {
                showErrorToast()
            }
        }
        sharePending = false
    }

    private fun setProgressVisible(visible: Boolean) {
        setVisible(progressView, visible)
    }

    private fun showProgressText() {
        // Not cancelable, so it stays up until hideProgress runs.
        val message = Texts.translate("Please wait...")
        progressView.setText(message)
        progressView.setCancelable(false)
        setVisible(progressView, true)
    }

    private fun hideProgress() {
        setVisible(progressView, false)
    }

    private fun launchActivityForResult(intent: Intent) {
        startActivityForResult(intent, 11)
    }

    private fun finishWithCode(code: Int, bundle: Bundle?, uri: Uri?) {
        // The result intent carries the fragment's arguments and then the result bundle; putExtras
        // replaces arguments with the same keys.
        logInfo(LOG, "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        arguments?.let { intent.putExtras(it) }
        intent.putExtras(bundle)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    private fun openActivity(request: ActivityRequest) {
        // Nothing is launched when the request has no args. The result comes back through
        // onActivityResult with the request's own code.
        val bundle = request.args?.toMap()?.let { mapToBundle(it) } ?: return
        val uri = Uri.parse(request.uri)
        startActivityForResult(createActivityIntent(requireContext(), uri, bundle), request.requestCode)
    }

    private fun showToastResult(result: ToastMessage) {
        // The request's duration value is mapped to a Toast length by toastDuration.
        Toast.makeText(requireActivity(), result.text, toastDuration(result.duration)).show()
    }

    // -----------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------

    private fun showNameDialog(initialValue: String) {
        val activity = requireActivity()
        // Both cancel and submit report back to the comments view model, which asked for the name.
        val dialog = TextInputDialog(activity)
        dialog.onCancel = { commentsViewModel.onNameInputCancel() }
        dialog.onSubmit = { commentsViewModel.setName(it) }
        dialog.build(Texts.translate("Enter your name"), Texts.translate("Name"), initialValue, 16).show()
    }

    private fun showPickerDialog(state: DialogRequest) {
        // Picker requests must carry options, or checkNotNull throws; the chosen option goes back
        // to the view model.
        val options = checkNotNull(state.options)
        CardDialogs.createOptionsDialog(requireActivity(), options) { viewModel.onOptionSelected(it) }.show()
    }

    private fun showConfirmDialog(state: DialogRequest) {
        // Kept in alertDialog so onDestroyView can dismiss it. "No" only closes the dialog.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(state.message)
        builder.setPositiveButton(Texts.translate("Yes")) { _, _ -> viewModel.onConfirm() }
        builder.setNegativeButton(Texts.translate("No")) { _, _ -> }
        builder.create().also { alertDialog = it }.show()
    }

    /**
     * The dialog is created only when show is true and none exists, and dismissed only when show
     * is false and one exists. Dismissing clears the field and writes false back; the resulting
     * call finds no dialog and does nothing.
     */
    private fun updateDialog(show: Boolean?) {
        checkNotNull(show)
        if ((landscapeDialog != null) != show) {
            if (show) {
                landscapeDialog = GeoLandscapeBindingDialog(viewModel.bindingViewModel(), requireActivity()).apply {
                    closeOnSelect = true
                }.create().apply {
                    setOnDismissListener {
                        landscapeDialog = null
                        viewModel.bindingViewModel().show.value = false
                    }
                    this.show()
                }
                return
            }
            landscapeDialog?.dismiss()
        }
    }

    private fun showErrorToast(message: String? = null) {
        // Falls back to the translated "Error" text when no message is given.
        Toast.makeText(activity, message ?: Texts.translate("Error"), Toast.LENGTH_SHORT).show()
    }

    private fun showUnlockScreen() {
        logInfo(LOG, "showUnlockScreen")
        // TV devices get their own purchase screen.
        if (DeviceProfile.isTv()) {
            PurchaseScreens.openTv(requireActivity())
        } else {
            PurchaseScreens.open(requireActivity(), 1, -1)
        }
    }

    private fun showSurpriseMenu() {
        val items = ArrayList<MenuItemModel>()
        // Each missing level (card, info, manifest, menu UI) returns without a menu. The list
        // index i maps back into children because the items are built in the same order.
        val o = viewModel.landscape().value as LandscapeCardData? ?: return
        val info = o.info ?: return
        val manifest = info.manifest ?: return
        val ui = manifest.surpriseMenuUi ?: return
        val children = ui.children
        children.forEach { menuItem ->
            val model = MenuItemModel(menuItem.id, null, Texts.translate(menuItem.label))
            model.emoji = menuItem.emoji
            items.add(model)
        }
        val context = requireActivity()
        val adapter = MenuItemAdapter(context, items)
        MenuDialog.create(context, adapter) { i ->
            onSurpriseItemSelected(children, i)
        }.show()
    }

    private fun onSurpriseItemSelected(menuItems: List<LandscapeSurpriseMenuItem>, i: Int) {
        // Passes the chosen item's id to the view model.
        val itemId = menuItems[i].id
        viewModel.onSurpriseItemClick(itemId)
    }

    private fun startRewardedVideo() {
        val activity = requireActivity()
        // With the skip flag or when ads cannot be requested, the view model gets an immediate
        // result and no video is shown.
        if (AppBuild.skipRewardedVideo) {
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
            return
        }
        val controller = RewardedVideoController(activity)
        // On finish the controller is disposed and the field cleared before the view model
        // receives the result.
        controller.rewardedViewModel().onFinish.add(createListener<RewardedVideoResult> { result ->
            controller.dispose()
            rewardedVideoDialog = null
            viewModel.onRewardedVideoFinish(result)
        })
        controller.show()
        rewardedVideoDialog = controller
    }

    // -----------------------------------------------------------------------
    // Sign-in
    // -----------------------------------------------------------------------

    private fun onSignInClick(v: View?) { signInViewModel.signIn() }

    private fun onSettingsButtonChanged(state: ButtonState) {
        // Text, icon and click handler are set only when the button is visible.
        val button = headerView?.findViewById<MaterialButton>(R.id.settings_button) ?: return
        setVisible(button, state.isVisible)
        if (state.isVisible) {
            button.text = state.text
            button.icon = ContextCompat.getDrawable(requireContext(), BaseR.drawable.ic_settings)
            button.setOnClickListener { viewModel.onSettingsClick() }
        }
    }

    private fun onLoginPanelVisibilityChanged(visible: Boolean) {
        // The separator and panel follow the flag; the panel's content is only filled when it
        // becomes visible.
        val headerView = headerView ?: return
        val separator = headerView.findViewById<View>(R.id.login_panel_separator)
        setVisible(separator, visible)
        headerView.findViewById<ViewGroup>(R.id.login_panel).visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        val title = headerView.findViewById<TextView>(R.id.login_panel_title)
        val texts = Texts
        title.text = texts.unlockTitle(3)

        val button = headerView.findViewById<MaterialButton>(R.id.login_panel_button)
        button.text = texts.unlockButtonText()
        button.icon = ContextCompat.getDrawable(requireContext(), BaseR.drawable.ic_video)
        // The panel button starts a rewarded video, which ends in viewModel.onRewardedVideoFinish.
        button.setOnClickListener { startRewardedVideo() }

        resizeButton(button)
    }

    private fun updateLogoutEnabled(isRunning: Boolean) {
        // Logout is disabled while sign-in is in progress.
        logoutButton.isEnabled = !isRunning
    }

    // -----------------------------------------------------------------------
    // Comments adapter / fragment
    // -----------------------------------------------------------------------

    private fun createHeaderAdapter(): HeaderViewAdapter {
        // onBound is the hook through which every header bind reaches onHeaderViewBound.
        val listener = object : HeaderViewHolder.Listener {
            override fun onBound(view: View) { this@LandscapeCardFragment.onHeaderViewBound(view) }
        }
        val headerAdapter = HeaderViewAdapter(listener)
        headerAdapter.setHasStableIds(true)
        return headerAdapter
    }

    // -----------------------------------------------------------------------
    // Comments list interaction
    // -----------------------------------------------------------------------

    private fun onReplyRequested(i: Int, item: CommentItem) {
        // Scrolls the comment into place first, then opens the reply panel with a hint naming the
        // author.
        val hint = Texts.format("Reply to {0}", item.author.name)
        scrollToCommentItem(i) { onReplyCommitted(item, hint, i) }
    }

    private fun onReplyCommitted(item: CommentItem, hint: String, i: Int) {
        // The layout hook is registered before the panel opens, so the comment is scrolled again
        // once the panel changes the layout.
        onNextLayout(recyclerView) { onLayoutChanged(i) }
        replyFragment.reply(item, hint)
    }

    private fun onLayoutChanged(i: Int) {
        val view = recyclerView
        val height = recyclerView.height
        logInfo(LOG, "onGlobalLayout: $view $height")
        scrollCommentToBottom(i)
    }

    private fun scrollCommentToBottom(i: Int) {
        val adapter = commentsCardAdapter
        // Comment i sits at concat position i + 1 because the header takes position 0. The offset
        // puts the comment's bottom, plus a margin, at the list's bottom: for a 1600 px list, a
        // 400 px item and a 32 px margin, the top is placed at 1168. With no holder, or an item
        // too tall to fit, there is no scroll.
        val item = adapter.item(i) as CommentsAdapterItem
        logInfo(LOG, "scrollItemToTheBottom: scroll to item ${item.id()}")
        val holder = item.viewHolder()
        val difference = if (holder != null) {
            recyclerView.height - holder.itemView.height - resources.getDimensionPixelSize(BaseR.dimen.comment_bottom_margin)
        } else 0
        if (difference > 0) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(i + 1, difference)
        }
    }

    private fun scrollToCommentItem(i: Int, callback: () -> Unit) {
        // A comment without a view holder is first scrolled to the top on one layout; on the next
        // layout it is aligned and the callback runs. A visible comment is handled at once.
        val cardAdapter = commentsCardAdapter
        val item = cardAdapter.item(i) as CommentsAdapterItem
        if (item.viewHolder() == null) {
            onNextLayout(recyclerView) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(i + 1, 0)
                onNextLayout(recyclerView) {
                    scrollCommentToBottom(i)
                    callback()
                }
            }
        } else {
            scrollCommentToBottom(i)
            callback()
        }
    }

    private fun onCommentLoadingStatus(status: CommentsLoadingStatus) {
        // RecyclerView does not allow adapter changes during layout, so the footer update is
        // posted to run afterwards.
        if (recyclerView.isComputingLayout) {
            logDebug(LOG, "onCommentLoadingStatusChange: isComputingLayout=${recyclerView.isComputingLayout}")
            recyclerView.post { footerAdapter.setLoadingStatus(status) }
        } else {
            footerAdapter.setLoadingStatus(status)
        }
    }

    private fun onErrorMessage(message: String?) {
        // Same deferral as the loading status, for the footer's error text.
        if (recyclerView.isComputingLayout) {
            recyclerView.post { footerAdapter.setErrorMessage(message) }
        } else {
            footerAdapter.setErrorMessage(message)
        }
    }

    // -----------------------------------------------------------------------
    // Layout helpers
    // -----------------------------------------------------------------------

    private fun onRootTouch(event: MotionEvent): Boolean {
        // Only ACTION_UP with an expanded reply panel is consumed, closing the panel; every other
        // touch returns false.
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isExpanded()) {
            replyFragment.close()
            return true
        }
        return false
    }

    private val isPortraitLayout: Boolean
        get() {
            val device = DeviceProfile
            // Small screens and TV always use the portrait layout. Other devices read the
            // orientation from the application context's configuration.
            if (!device.isSmallScreen() && !device.isTv()) {
                return AppHost.get().context().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            }
            return true
        }

    /**
     * Missing arguments or a missing key count as false.
     */
    private fun shouldScrollToComments(): Boolean =
        arguments?.getBoolean("scrollToComments") ?: false

    /**
     * Both return null when there are no arguments; they are passed to
     * CommentsFragment.newInstance.
     */
    private fun getCommentHex(): String? = arguments?.getString("commentHex")

    private fun getDomain(): String? = arguments?.getString("domain")

    /**
     * 1.5 times the base card size, truncated. A base of 201 gives 301.5, so 301 px.
     */
    private fun computeCoverSize(): Int =
        (1.5f * CardDimensions.baseSize(requireContext())).toInt()

    private fun resizeButton(target: View) {
        // Only in the landscape layout: the button gets 60% of the window width left beside the
        // cover. A 2000 px window and a 300 px cover give 1700 * 0.6 = 1020 px.
        if (!isPortraitLayout) {
            val availableWidth = requireActivity().window.decorView.width - coverSize
            val lp = target.layoutParams
            lp.width = (availableWidth * 0.6f).toInt()
            target.layoutParams = lp
        }
    }

    // -----------------------------------------------------------------------
    // Cover
    // -----------------------------------------------------------------------

    private fun onNameChanged(name: String?) {
        // A null or empty name hides the caption. The click handler is set again on each change.
        captionView?.let { setVisible(it, !name.isNullOrEmpty()) }
        captionView?.text = name
        captionView?.setOnClickListener { coverViewModel.onCaptionClick() }
    }

    private fun updateFooterVisibility() {
        // The container shows while either info view is visible and is gone when neither is.
        val view = infoContainer ?: return
        val primaryVisible = primaryInfoView?.visibility == View.VISIBLE
        view.visibility = if (primaryVisible || secondaryInfoView?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun bindCoverImage() {
        // Returns early without an image view or a card. The caption's max width is the cover size
        // minus two paddings, for example 300 - 2 * 16 = 268.
        val coverImage = coverImage ?: return
        val cardState = viewModel.landscape().value as LandscapeCardData? ?: return
        coverPreview?.dispose()
        captionView?.maxWidth = coverSize - resources.getDimensionPixelSize(BaseR.dimen.base_padding) * 2
        val lp = coverImage.layoutParams
        lp.width = coverSize
        lp.height = coverSize
        coverImage.layoutParams = lp
        // A null bitmap leaves the current image in place.
        val listener = createListener<Bitmap?> { bitmap ->
            if (bitmap != null) {
                coverImage.scaleType = ImageView.ScaleType.CENTER_CROP
                coverImage.setImageBitmap(bitmap)
            }
        }
        // The old loader was disposed above, so only this loader's bitmap reaches the image.
        coverPreview = CoverBitmapLoader(requireContext()).apply {
            setSize(Size(coverSize.toFloat(), coverSize.toFloat()))
            onBitmapReady.add(listener)
            load(cardState)
        }
        coverContainer.setOnClickListener { viewModel.onCoverClick() }
    }

    companion object {
        /**
         * Log tag used by setLogTag and by every log call in this class.
         */
        private const val LOG = "LandscapeOrganizer::LandscapeCardFragment"
    }
}
