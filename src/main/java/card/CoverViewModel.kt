package card

import androidx.lifecycle.ViewModel
import cardmodel.LandscapeCardData
import landscapeui.LandscapeItemId
import rs.core.event.ObservableValue
import rs.core.log
import util.Args
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The card's cover: which landscape it shows, its caption, and the loading of its picture. The
 * cover fragment does the loading it asks for: a built-in landscape's cover from the program's
 * assets, a server landscape's thumbnail first and then its full cover.
 */
class CoverViewModel : ViewModel() {
    val caption = ObservableValue<String?>(null)
    val isPrimaryInfoVisible = ObservableValue(false)
    val isSecondaryInfoVisible = ObservableValue(false)
    private val loading = ObservableValue(false)
    private val loaded = ObservableValue(false)
    private var item: LandscapeCardData? = null
    private var coverUriProvider: ((String) -> String)? = null
    private var onLoadCoverUri: ((String) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var onLoadHighRes: ((String) -> Unit)? = null
    private var onLoadCoverForItem: ((LandscapeCardData) -> Unit)? = null

    fun isLoading() = loading

    fun coverLoading() = loading

    fun isLoaded() = loaded

    fun coverLoaded() = loaded

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun currentItem(): LandscapeCardData = checkNotNull(item)

    /** The uri of a built-in landscape's cover, by its short id. */
    fun setCoverUriProvider(provider: (String) -> String) {
        coverUriProvider = provider
    }

    fun setOnLoadCoverUri(listener: (String) -> Unit) {
        onLoadCoverUri = listener
    }

    fun setOnError(listener: (String) -> Unit) {
        onError = listener
    }

    fun setOnLoadHighRes(listener: (String) -> Unit) {
        onLoadHighRes = listener
    }

    fun setOnLoadCoverForItem(listener: (LandscapeCardData) -> Unit) {
        onLoadCoverForItem = listener
    }

    /** The cover fragment's arguments: the landscape ("item"), unless the card named one already. */
    fun setArgs(args: Args) {
        if (item != null) {
            show()
            return
        }
        val serialized = args.getString("item") ?: return onError?.invoke("No landscape for the cover") ?: Unit
        setLandscape(LandscapeCardData(LandscapeItemId.parse(serialized).landscapeId))
    }

    fun setLandscape(card: LandscapeCardData) {
        item = card
        loaded.value = false
        card.info?.let { updateInfo(it) }
        show()
    }

    fun updateInfo(info: LandscapeInfo) {
        val name = if (info.hasManifest) info.manifest.name else null
        caption.value = name ?: item?.shortId?.replaceFirstChar { it.uppercase() }
        isPrimaryInfoVisible.value = false
        isSecondaryInfoVisible.value = false
    }

    fun onCaptionClick() {
        log(TAG, "onCaptionClick: ${caption.value}")
    }

    /** Loads the full cover (before a share). */
    fun loadCover() {
        item?.let { onLoadCoverForItem?.invoke(it) }
    }

    fun onCoverReady() {
        log(TAG, "cover ready: ${item?.landscapeId}")
    }

    fun dispose() {
        coverUriProvider = null
        onLoadCoverUri = null
        onError = null
        onLoadHighRes = null
        onLoadCoverForItem = null
    }

    private fun show() {
        val item = item ?: return
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            onLoadCoverUri?.invoke(LandscapeServer.resolvePhotoThumbnailUrl(item.shortId))
            onLoadCoverForItem?.invoke(item)
            return
        }
        val provider = coverUriProvider ?: return
        onLoadHighRes?.invoke(provider(item.shortId))
    }

    companion object {
        private const val TAG = "CoverViewModel"
    }
}
