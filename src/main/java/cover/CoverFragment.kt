/*
 * Shows a landscape cover in two layers: a thumbnail loaded through Picasso into thumbnailCover,
 * and a full cover in landscapeCover that is revealed once a full bitmap arrives. onCreate takes a
 * view model from the parent fragment and registers callbacks on it, so the view model decides
 * which load runs and when. bindViews must follow onCreate, because it needs viewModel and
 * coverHeight, and it must run before any of those callbacks touch the lateinit views. The
 * high-res path first tries an offline Picasso fetch and otherwise falls back to coverLoader,
 * whose result reaches onCoverLoaded.
 */
package cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.Dispatchers
import app.dialogs.RequestCreators
import ih.RevealAnimator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.event.EventListeners
import rs.core.p
import vc.ViewIds
import vc.Dimens
import card.CoverViewModel as PaymentClient
import yo.lib.mp.model.landscape.LandscapeInfo
import device.Device
import viewutils.ViewUtils
import util.Args as Arguments
import cardmodel.LandscapeCardData as Platform
import platform.BundleReader as BundleUtils

class CoverFragment : Fragment() {
    private val coverLoader = CoverLoader()
    private lateinit var viewModel: PaymentClient
    private lateinit var landscapeCover: ImageView
    private lateinit var thumbnailCover: ImageView
    private var coverHeight = 0
    private var topOffset = 0
    private var bottomAligned = true
    private var coverBitmap: Bitmap? = null
    private var loadJob: Job? = null

    /**
     * Kept in a field because Picasso holds targets weakly and cancelRequest needs this same
     * instance. Each finished load, whether it succeeds or fails, clears the view model's loading
     * flag, and only a non-null bitmap reaches the thumbnail.
     */
    private val coverTarget = object : Target {
        override fun onBitmapFailed(e: java.lang.Exception, errorDrawable: android.graphics.drawable.Drawable?)  {
            viewModel.setLoading(false)
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            viewModel.setLoading(false)
            val bitmap = bitmap ?: return
            applyThumbnailTransform(bitmap)
        }

        override fun onPrepareLoad(placeHolderDrawable: android.graphics.drawable.Drawable?) {
        }
    }

    /**
     * Registered on coverLoaded() in bindViews and removed in onDestroy. Only a true value, which
     * onCoverLoaded sets after a successful load, calls onCoverReady.
     */
    private val loadingListener = EventListeners.create<Boolean> { loading ->
        if (loading) {
            viewModel.onCoverReady()
        }
    }

    fun bindViews(rootView: View) {
        viewModel.coverLoaded().addListener(loadingListener)

        thumbnailCover = rootView.findViewById(ViewIds.landscape_thumbnail_cover)
        // Both views share one LayoutParams instance, so they always have the same height:
        // coverHeight minus topOffset.
        thumbnailCover.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            coverHeight - topOffset
        )

        landscapeCover = rootView.findViewById(ViewIds.landscape_cover)
        landscapeCover.layoutParams = thumbnailCover.layoutParams

        // The full cover stays hidden until showCover. Clearing the thumbnail means onCoverLoaded
        // finds no BitmapDrawable and animates the reveal, unless a thumbnail arrived first.
        ViewUtils.setVisible(landscapeCover, false)
        thumbnailCover.setImageDrawable(null)

        val args = requireArguments()
        // The whole arguments bundle, including the serialized item from newInstance, is turned
        // into a map and handed to the view model.
        val platform = Arguments(BundleUtils.toMap(args))
        viewModel.setArgs(platform)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p(TAG, "onCreate")
        coverHeight = resources.getDimensionPixelSize(Dimens.cover_height)
        viewModel = ViewModelProvider(requireParentFragment()).get(PaymentClient::class.java)
        viewModel.setCoverUriProvider { "assets://landscape/cover/$it.jpg" }
        viewModel.setOnLoadCoverUri { loadCoverUri(it) }
        viewModel.setOnError { reportError(it) }
        viewModel.setOnLoadHighRes { loadHighRes(it) }
        viewModel.setOnLoadCoverForItem { loadCoverForItem(it) }
        coverLoader.loading.observe(::setViewModelLoading)
        coverLoader.result.observe(::onCoverLoaded)
    }

    private fun setViewModelLoading(isLoading: Boolean) {
        viewModel.setLoading(isLoading)
    }

    override fun onDestroy() {
        p(TAG, "onDestroy")
        // Picasso is cancelled first so that no target callback reaches the view model after it is
        // disposed, and the listener is removed before dispose for the same reason.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.coverLoaded().removeListener(loadingListener)
        viewModel.dispose()
        coverLoader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    private suspend fun fetchOfflineBitmap(uri: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            val normalized = uri.replace("assets://", "file:///android_asset/", false)
            val bitmap = RequestCreators.getBitmap(
                Picasso.get()
                    .load(normalized)
                    .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            )
            bitmap
        }
    }

    private fun onCoverLoaded(bitmap: Bitmap?) {
        p(TAG, "on cover loaded ok=${bitmap != null}")
        viewModel.coverLoading().setValue(false)
        if (bitmap == null) {
            viewModel.coverLoaded().setValue(false)
            return
        }

        // Cancelling the thumbnail request here stops its target from firing later and resetting
        // the loading flag.
        Picasso.get().cancelRequest(coverTarget)
        // The reveal is animated only when the thumbnail holds no BitmapDrawable, meaning no
        // thumbnail has been shown. Otherwise the cover simply appears over it.
        showCover(bitmap, thumbnailCover.drawable !is BitmapDrawable)
        viewModel.coverLoaded().setValue(true)
    }

    private fun showCover(bitmap: Bitmap, animate: Boolean) {
        p(TAG, "revealCoverWithBitmap: $bitmap")
        coverBitmap = bitmap
        applyCoverTransform(bitmap)
        // When animate is true the cover is revealed with RevealAnimator; otherwise it is made
        // visible at once.
        if (animate) {
            RevealAnimator(landscapeCover).start()
        } else {
            ViewUtils.setVisible(landscapeCover, true)
        }
    }

    private fun applyCoverTransform(bitmap: Bitmap) {
        p(TAG, "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        val decor = requireActivity().window.decorView
        val screenWidth = decor.width.toFloat()
        // This is a center-crop scale: the larger of the width and height ratios is used, so the
        // bitmap covers the view. For example, an 800x800 bitmap with a 1080 px wide decor view
        // and a height of 600 gives ratios 1.35 and 0.75, so the scale is 1.35, the scaled size is
        // 1080x1080, widthDiff is 0 and heightDiff is 480.
        var scale = screenWidth / bitmap.width

        val screenHeight = (coverHeight - topOffset).toFloat()
        val ys = screenHeight / bitmap.height
        if (ys > scale) {
            scale = ys
        }

        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bitmap.width * scale
        val widthDiff = scaledWidth - screenWidth
        val heightDiff = bitmap.height * scale - screenHeight
        if (bottomAligned) {
            val horizontalTranslation = -widthDiff / 2f
            // For native landscapes translateY is -heightDiff, which aligns the bitmap's bottom
            // with the view's bottom (-480 in the example). Other landscapes are centered
            // vertically (-240).
            val translateY: Float = if (LandscapeInfo.isNative(viewModel.currentItem().landscapeId)) {
                -heightDiff
            } else {
                -heightDiff / 2f
            }
            matrix.postTranslate(horizontalTranslation, translateY)
        } else {
            matrix.postTranslate(-widthDiff / 2f, -heightDiff / 2f)
        }
        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = matrix
    }

    private fun applyThumbnailTransform(bitmap: Bitmap) {
        p(TAG, "applyThumbnailBitmapWithTransformation")
        thumbnailCover.setImageBitmap(bitmap)
        // Uses the same math as applyCoverTransform, but the width comes from the display metrics
        // rather than from the decor view.
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        var scale = screenWidth / bitmap.width

        val screenHeight = (coverHeight - topOffset).toFloat()
        val ys = screenHeight / bitmap.height
        if (ys > scale) {
            scale = ys
        }

        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bitmap.width * scale
        val widthDiff = scaledWidth - screenWidth
        val heightDiff = bitmap.height * scale - screenHeight
        if (bottomAligned) {
            val horizontalTranslation = -widthDiff / 2f
            val translateY: Float = if (LandscapeInfo.isNative(viewModel.currentItem().landscapeId)) {
                -heightDiff
            } else {
                -heightDiff / 2f
            }
            matrix.postTranslate(horizontalTranslation, translateY)
        } else {
            matrix.postTranslate(-widthDiff / 2f, -heightDiff / 2f)
        }
        thumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        thumbnailCover.imageMatrix = matrix
    }

    private fun loadCoverForItem(item: Platform) {
        p(TAG, "onLoadCoverForItem: $item")
        // A request that arrives while coverLoader is busy is dropped, not queued.
        if (coverLoader.loading.getValue()) {
            p(TAG, "onLoadCoverForItem: already loading")
            return
        }

        coverLoader.load(item)
    }

    private fun loadHighRes(uri: String) {
        loadHighResCover(uri)
    }

    private fun reportError(message: String) {
        Device.reportError(message)
    }

    private fun loadCoverUri(uri: String) {
        val loadUri = uri.replace("assets://", "file:///android_asset/", false)
        // Cancelling the previous request first means only the latest URI can reach coverTarget.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.coverLoading().setValue(true)
        Picasso.get().load(loadUri).into(coverTarget)
    }

    private fun loadHighResCover(uri: String) {
        // Only the latest job is kept; starting another cancels the previous one before
        // overwriting loadJob.
        loadJob?.cancel()
        // lifecycleScope also cancels this job when the fragment's lifecycle is destroyed.
        loadJob = lifecycleScope.launch(CoroutineContexts.base + Dispatchers.Main) {
            val offlineBitmap = fetchOfflineBitmap(uri)
            // An offline hit is shown at once with the reveal animation and stops any thumbnail
            // load. The fallback loads the view model's current item through coverLoader, so uri
            // is used only for the offline attempt.
            if (offlineBitmap != null) {
                viewModel.coverLoading().setValue(false)
                Picasso.get().cancelRequest(coverTarget)
                showCover(offlineBitmap, animate = true)
                return@launch
            }
            if (coverLoader.loading.getValue()) {
                p(TAG, "loadHighResCover: already loading")
                return@launch
            }

            val coverItem = viewModel.currentItem()
            coverLoader.load(coverItem)
        }
    }

    companion object {
        private const val TAG = "CoverFragment"
        private const val ITEM_ARG = "item"

        fun newInstance(item: Platform): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            // Only the serialized item is stored, under ITEM_ARG, and bindViews later passes the
            // whole bundle on to the view model.
            args.putString(ITEM_ARG, item.serialize())
            fragment.arguments = args
            return fragment
        }
    }

    fun bindView(rootView: View) = bindViews(rootView)
}
