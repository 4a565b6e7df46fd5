/*
 * Shows a rewarded video through RewardedVideoWithFallbackViewModel, with a countdown dialog while
 * the view model waits for an ad to load. The wait-start, tick and wait-finish signals are
 * subscribed in init and released in dispose. show subscribes onShowRewardedVideo and onFinish,
 * and finish removes those two again, so each show pairs with one finish. The dialog exists only
 * from wait start to wait finish, and progressText is assigned only in onAdLoadStarted, so ticks
 * must come after that signal.
 */
package app.sylefen

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import app.R
import i18n.Localizer
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedVideoWaitDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    private lateinit var progressText: TextView
    private val viewModel = RewardedVideoWithFallbackViewModel();

    init {
        viewModel.onAdLoadWaitStarted.add(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.add(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.add(::onAdLoadWaitFinish)
    }

    private fun finish(value: Any?) {
        viewModel.onShowRewardedVideo.remove(::showRewardedVideo)
        viewModel.onFinish.remove(::finish)
    }

    private fun onAdLoadStarted(value: Any?) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.rewarded_video_wait_dialog, null, false)
        progressText = view.findViewById(R.id.progress_text)
        // The countdown starts at 10000 ms converted to seconds, which is 10.
        val waitTimeTitle = Localizer.translate(TimeUnit.MILLISECONDS.toSeconds(10000L).toString())
        progressText.text = waitTimeTitle

        builder.setView(view)
        // Cancelling the dialog reports a result to the view model before cancelling it.
        builder.setOnCancelListener {
            viewModel.finish(RewardedVideoResult(6))
            viewModel.cancel()
        }

        val dialog = builder.create()
        checkNotNull(dialog.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        this.dialog = dialog
    }

    private fun onAdLoadWaitFinish(value: Any?) {
        assert(dialog != null) { "Dialog null" }
        dialog?.dismiss()
        dialog = null
    }

    private fun onAdLoadWaitTick(value: Any?) {
        // Remaining seconds: after 3 waited seconds, 10 - 3 = 7 is shown.
        val s =
            TimeUnit.MILLISECONDS.toSeconds(10000L) - viewModel.waitedSeconds;
        progressText.text = s.toString()
    }

    private fun showRewardedVideo(value: Any?) {
        // The view model's owner must be an AdmobRewardedVideoOwner, or this cast throws.
        val ad = viewModel.rewardedVideoOwner as AdmobRewardedVideoOwner
        ad.showAd(activity)
    }

    fun dispose() {
        viewModel.onAdLoadWaitStarted.remove(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.remove(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.remove(::onAdLoadWaitFinish)
        viewModel.dispose()
    }

    fun getViewModel() = viewModel

    val isShowing: Boolean
    get() = viewModel.isShowing

    fun show() {
        viewModel.onShowRewardedVideo.add(::showRewardedVideo)
        viewModel.onFinish.add(::finish)
        viewModel.show()
    }

    fun rewardedViewModel() = viewModel
}
