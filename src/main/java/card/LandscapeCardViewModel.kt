/*
 * The view first hands its listeners to the setters, then calls load with the card's arguments.
 * load parses the landscape, builds the title and the menu once, and publishes the landscape.
 * start and onViewReady then push the lock state out through the listeners, and do nothing before
 * load. isLocked is the one place that decides the lock, and both updateState and the action click
 * use it. A rewarded video's reward recomputes that state, and loadManifest fetches a missing
 * manifest off the main thread and reports through onManifestLoaded whether one is there.
 */
package card

import android.app.Activity
import androidx.lifecycle.ViewModel
import app.download.SnackTask
import cardmodel.CardMenuItem
import cardmodel.CardMenuState
import cardmodel.LandscapeCardData
import cardstate.ActivityRequest
import cardstate.CardResult
import cardstate.DialogRequest
import cardstate.RequestEvent
import cardstate.SwitchState
import cardstate.ToastMessage
import commentmodel.inBackground
import device.Device
import i18n.Localizer
import landscapeui.LandscapeItemId
import okhttp3.Request
import rs.core.event.ObservableValue
import rs.core.json.JsonHelper
import rs.core.MpLogger
import rs.core.log
import state.ButtonState
import util.Args
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * The landscape card: the landscape named by the card's arguments, its menu (share, the
 * landscape's surprise menu) and its action. An unlocked landscape's action opens it: the card
 * ends with its id. A premium landscape is locked for the free licence (unless a trial that a
 * rewarded video gave is running): its action asks for the full version, and its panel offers a
 * rewarded video, whose reward unlocks the landscape for three days.
 */
class LandscapeCardViewModel : ViewModel() {
    /**
     * Null until load; every handler that needs the landscape returns early while it is null.
     */
    private val landscape = ObservableValue<LandscapeCardData?>(null)
    private val menuState = ObservableValue(CardMenuState(emptyList()))
    private val confirmRequest = RequestEvent<DialogRequest>()
    private val pickerRequest = RequestEvent<DialogRequest>()
    /**
     * A placeholder with an empty location id until load replaces it, so the view should read
     * bindingViewModel() only after load.
     */
    private var binding = GeoLandscapeBindingDialogViewModel("")
    private var onProgressChanged: ((Boolean) -> Unit)? = null
    private var onFinish: ((CardResult) -> Unit)? = null
    private var onToast: ((ToastMessage) -> Unit)? = null
    private var onUnlockRequest: (() -> Unit)? = null
    private var onOpenActivity: ((ActivityRequest) -> Unit)? = null
    private var onLoginPanelVisibilityChanged: ((Boolean) -> Unit)? = null
    private var onActionButtonChanged: ((ButtonState) -> Unit)? = null
    private var onSettingsButtonChanged: ((ButtonState) -> Unit)? = null
    private var onManifestLoaded: ((Boolean) -> Unit)? = null

    var title: String? = null
        private set

    fun landscape() = landscape

    fun menuState() = menuState

    fun confirmRequest() = confirmRequest

    fun pickerRequest() = pickerRequest

    fun bindingViewModel() = binding

    fun setOnProgressChanged(listener: (Boolean) -> Unit) {
        onProgressChanged = listener
    }

    fun setOnFinish(listener: (CardResult) -> Unit) {
        onFinish = listener
    }

    fun setOnToast(listener: (ToastMessage) -> Unit) {
        onToast = listener
    }

    fun setOnUnlockRequest(listener: () -> Unit) {
        onUnlockRequest = listener
    }

    fun setOnOpenActivity(listener: (ActivityRequest) -> Unit) {
        onOpenActivity = listener
    }

    fun setOnLoginPanelVisibilityChanged(listener: (Boolean) -> Unit) {
        onLoginPanelVisibilityChanged = listener
    }

    fun setOnActionButtonChanged(listener: (ButtonState) -> Unit) {
        onActionButtonChanged = listener
    }

    fun setOnSettingsButtonChanged(listener: (ButtonState) -> Unit) {
        onSettingsButtonChanged = listener
    }

    fun setOnManifestLoaded(listener: (Boolean) -> Unit) {
        onManifestLoaded = listener
    }

    /** The card's arguments: "item" (the landscape, serialized) and "locationId". */
    fun load(args: Args) {
        // Without an item argument, load only logs: the landscape stays null, so start, the clicks
        // and loadManifest then do nothing.
        val item = args.getString("item") ?: return log(TAG, "load: no landscape")
        val card = LandscapeCardData(LandscapeItemId.parse(item).landscapeId)
        // Each load replaces the binding model; a missing locationId gives it an empty id.
        binding = GeoLandscapeBindingDialogViewModel(args.getString("locationId") ?: "")
        val info = card.info
        // The manifest's name when the info has a manifest, otherwise the short id with its first
        // letter upper-cased, so "village" becomes "Village".
        title = (if (info != null && info.hasManifest) info.manifest.name else null) ?: card.shortId.replaceFirstChar { it.uppercase() }
        // The menu is built once here from the info as it is now; loadManifest does not rebuild
        // it.
        menuState.value = createMenu(card)
        landscape.value = card
    }

    /**
     * start and onViewReady only republish state: calling either again re-sends the panel and
     * button states, and a listener set after them hears nothing until the next call.
     */
    fun start() = updateState()

    fun onViewReady() = updateState()

    fun onViewDestroyed() {
        log(TAG, "onViewDestroyed")
    }

    fun onBackPressed(): Boolean = false

    fun isBindingEnabled(): Boolean = false

    fun isServerInfoVisible(): Boolean = MpLogger.rd

    /** The card's switches; a landscape card has none. */
    fun switches(): List<SwitchState> = emptyList()

    fun onSwitchChanged(index: Int, checked: Boolean) {
        log(TAG, "onSwitchChanged: $index $checked")
    }

    fun onActionButtonClick() {
        val card = landscape.value ?: return
        // A locked landscape asks for the full version through onUnlockRequest and the card stays
        // open; otherwise the card ends with RESULT_OK and the landscape id.
        if (isLocked(card)) {
            onUnlockRequest?.invoke()
            return
        }
        onFinish?.invoke(CardResult(Activity.RESULT_OK, mapOf("landscapeId" to card.landscapeId)))
    }

    fun onSurpriseItemClick(itemId: String) {
        val card = landscape.value ?: return
        // No lock check here: a surprise item ends the card with both the landscape id and the
        // item id, whatever the licence.
        onFinish?.invoke(CardResult(Activity.RESULT_OK, mapOf("landscapeId" to card.landscapeId, "surpriseMenuItemId" to itemId)))
    }

    fun onMenuItemClick(id: Int) = log(TAG, "onMenuItemClick: $id")

    fun onHeaderClick() = log(TAG, "onHeaderClick")

    fun onCoverClick() = log(TAG, "onCoverClick")

    fun onSettingsClick() = log(TAG, "onSettingsClick")

    fun onOptionSelected(index: Int) = log(TAG, "onOptionSelected: $index")

    fun onConfirm() = log(TAG, "onConfirm")

    fun handleResult(result: Map<String, Any?>) = log(TAG, "handleResult: ${result.keys}")

    /** A rewarded video ended: its reward unlocks the landscape for three days; no reward, nothing. */
    fun onRewardedVideoFinish(result: RewardedVideoResult) {
        log(TAG, "onRewardedVideoFinish: code=${result.code}")
        val info = landscape.value?.info ?: return
        // Result codes other than these two do nothing.
        when (result.code) {
            RewardedVideoResult.REWARDED -> {
                LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, true)
                onToast?.invoke(ToastMessage(Localizer.format("The landscape is unlocked for {0} days", 3), ToastMessage.LONG))
                // Re-runs isLocked, so the panel and the action button follow the trial the reward
                // started.
                updateState()
            }
            RewardedVideoResult.NOT_REWARDED -> onToast?.invoke(ToastMessage(Localizer.translate("No video is available now. Try later.")))
        }
    }

    /** The landscape's manifest, before a share: a server landscape's from the landscape server. */
    fun loadManifest() {
        val card = landscape.value ?: return
        val info = card.info
        // No network call when there is no info, the manifest is already there, or the landscape
        // is not a server one; the listener then hears whether a manifest exists, e.g. false for a
        // built-in landscape without one.
        if (info == null || info.hasManifest || !LandscapeInfo.isRemote(card.landscapeId)) {
            onManifestLoaded?.invoke(info?.hasManifest == true)
            return
        }
        onProgressChanged?.invoke(true)
        // fetchManifest runs in the background and the lambda receives its result; progress is
        // switched off before the manifest is stored and reported.
        inBackground({ fetchManifest(card.shortId) }) { manifest ->
            onProgressChanged?.invoke(false)
            // A failed fetch leaves the info as it was and reports false.
            if (manifest != null) info.manifest = manifest
            onManifestLoaded?.invoke(manifest != null)
        }
    }

    private fun fetchManifest(shortId: String): LandscapeManifest? {
        val request = Request.Builder().url(LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")).build()
        // use closes the response; a non-success status or an absent body yields null text.
        val text = SnackTask.httpClient().newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        // When no JSON object is parsed, there is no manifest.
        val json = JsonHelper.parseObjectSafely(text) ?: return null
        return LandscapeManifest().also { it.readJson(json) }
    }

    /** As the organizer locks it; a server landscape whose server info is not known yet counts as premium. */
    private fun isLocked(card: LandscapeCardData): Boolean {
        // No info means not locked, and a landscape that is not a server one is never locked.
        val info = card.info ?: return false
        if (!LandscapeInfo.isRemote(card.landscapeId)) return false
        val premium = info.serverInfo?.isPremium ?: true
        // All four must hold. For example, a free licence on a premium landscape, with locking not
        // disabled by the debug option and no running trial, gives true; a paid licence or a
        // running trial gives false.
        return YoModel.licenseManager.isFree && premium && !DebugOptions.isLandscapesLockingDisabled && !info.isTrialMode
    }

    private fun updateState() {
        val card = landscape.value ?: return
        val locked = isLocked(card)
        onLoginPanelVisibilityChanged?.invoke(locked)
        // Locked: the login panel shows and the button reads "Get Full Version"; unlocked: the
        // panel is hidden and the button reads "Open".
        val action = ButtonState(text = Localizer.translate(if (locked) "Get Full Version" else "Open"))
        onActionButtonChanged?.invoke(action)
        // The settings button is hidden for every landscape.
        onSettingsButtonChanged?.invoke(ButtonState().also { it.visible = false })
    }

    private fun createMenu(card: LandscapeCardData): CardMenuState {
        val items = ArrayList<CardMenuItem>()
        // Share (id 16) shows on the toolbar unless the device disables sharing;
        // CardDialogs.iconFor maps these ids to icons.
        if (!Device.isShareDisabled()) items.add(CardMenuItem(16, Localizer.translate("Share"), true))
        val info = card.info
        // Surprise (id 2, in the overflow) appears only when the manifest has a surprise menu with
        // at least one child; no manifest means no surprise item.
        val surprise = if (info != null && info.hasManifest) info.manifest.surpriseMenuUi?.children.orEmpty() else emptyList()
        if (surprise.isNotEmpty()) items.add(CardMenuItem(2, Localizer.translate("Surprise"), false))
        return CardMenuState(items)
    }

    companion object {
        private const val TAG = "LandscapeCardViewModel"
    }
}
