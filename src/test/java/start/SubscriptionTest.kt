package start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.subscription.SubscriptionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.lib.mp.model.YoModel

/** The subscription picker as the main screen's menu opens it, over the build's store clients. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class SubscriptionTest {
    /**
     * Full Version opens the picker. Play billing (the real library) answers that billing is
     * unavailable on this device: the code's error, with Retry. With RuStore picked as the billing
     * service, the stand-in lists the products with their prices; buying one reaches RuStore's
     * purchase, which asks to install RuStore, and nothing is paid. A malformed coupon unlocks nothing.
     */
    @Test
    fun pickerListsTheStoreProductsAndAPurchaseEndsUnpaid() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        device.openMenu(main, device.mainWindow(main))
        device.clickMenuItem("Full Version")
        val picker = Robolectric.buildActivity(SubscriptionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        device.run(10) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Retry", error.getButton(DialogInterface.BUTTON_POSITIVE).text)
        error.dismiss()

        ViewModelProvider(picker)[SubscriptionViewModel::class.java].dialogViewModel.selectedId.value = "rustore_new"
        val variants = picker.findViewById<ViewGroup>(R.id.variants)
        device.run(10) { variants.childCount > 0 && variants.isShown }
        assertEquals("990 ₽", variants.getChildAt(0).findViewById<TextView>(R.id.price).text.toString())
        assertEquals("149 ₽", variants.getChildAt(1).findViewById<TextView>(R.id.price).text.toString())
        variants.getChildAt(0).performClick()
        picker.findViewById<Button>(R.id.button).performClick()
        device.run(3)
        assertEquals("Установите RuStore", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)

        picker.findViewById<EditText>(R.id.coupon).setText("not-a-key")
        picker.findViewById<TextView>(R.id.apply_coupon).performClick()
        device.run(1)
        assertTrue(YoModel.licenseManager.isFree)
        assertFalse(picker.isFinishing)
    }
}
