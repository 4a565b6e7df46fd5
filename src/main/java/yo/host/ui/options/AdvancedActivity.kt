/*
 * Shows the advanced settings screen through a preference fragment built from
 * R.xml.advanced_settings, with SettingsViewModel as its model. onPreferenceClick routes clicks by
 * preference key. Two keys set a result code and finish the activity so that its caller can act on
 * them. The others open the server dialog, the blocked-commenters screen in one of two modes, or a
 * dialog whose choice about an upgrade reminder is saved in AppPrefs.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import prefmodel.SettingsModel
import prefmodel.SettingsViewModel
import device.Device
import prefhost.HostPreferenceFragment
import prefhost.PreferenceHostActivity
import app.ui2.ServerDialog
import yo.app.R
import yo.core.options.AppPrefs
import yo.host.ui.options.comments.BlockedCommentersActivity
import yo.lib.mp.model.YoModel
import commenters.CommentersExtras
import i18n.Localizer

class AdvancedActivity : PreferenceHostActivity() {
    override fun initHost(bundle: Bundle?) {
        super.initHost(bundle)
        title = Localizer.translate("Advanced")
    }

    override fun createFragment(bundle: Bundle?): Fragment {
        return AdvancedPreferenceFragment()
    }

    class AdvancedPreferenceFragment : HostPreferenceFragment(R.xml.advanced_settings) {
        override fun onCreatePreferences(bundle: Bundle?) {
            super.onCreatePreferences(bundle)
            // The reminder preference has to be present in the XML, since checkNotNull throws
            // IllegalStateException otherwise. It is visible only when the billing model returns
            // upgrade info, and this fragment is its click listener so onPreferenceClick receives
            // its taps.
            val findPreference = findPreference<Preference?>("rustore_sub_upgrade_reminder")
            checkNotNull(findPreference)
            findPreference.setOnPreferenceClickListener(this)
            findPreference.setVisible(YoModel.billingModel.findRuStoreSdkUpgradeInfo() != null)
        }

        override fun createModel(): SettingsModel {
            // Scoped to this fragment, so the model lives as long as the fragment's
            // ViewModelStore.
            return ViewModelProvider(this).get(SettingsViewModel::class.java)
        }

        /**
         * Keys are compared ignoring case, so "Send_Report" matches as well; it returns true for a
         * handled key and false for any other preference, leaving that one to default handling.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            val activity = requireActivity()
            if ("send_report".equals(key, true)) {
                if (!Device.isTv()) {
                    // Only the toast is skipped on TV; the result code and finish happen on every
                    // device.
                    Toast.makeText(requireActivity(), Localizer.translate("Thank you!"), 0).show()
                }
                // The caller receives result code 5 with no data intent.
                activity.setResult(5)
                activity.finish()
                return true
            } else if ("root_domain".equals(key, true)) {
                val requireContext = requireContext()
                ServerDialog.showServerDialog(requireContext)
                return true
            } else if ("advertising".equals(key, true)) {
                activity.setResult(8)
                activity.finish()
                return true
            } else if ("blocked_accounts".equals(key, true)) {
                startActivity(Intent(requireActivity(), BlockedCommentersActivity::class.java))
                return true
            } else if ("banned_accounts".equals(key, true)) {
                // Opens the same screen as blocked_accounts; the two are told apart only by the
                // CommentersExtras extra.
                val intent = Intent(requireActivity(), BlockedCommentersActivity::class.java)
                intent.putExtra(CommentersExtras.extraKey, CommentersExtras.extraValue)
                startActivity(intent)
                return true
            } else if ("rustore_sub_upgrade_reminder".equals(key, true)) {
                val requireContext2 = requireContext()
                showUpgradeReminderDialog(requireContext2)
                return true
            }
            return false
        }

        private fun showUpgradeReminderDialog(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("ВАЖНО. После 1 августа текущая подписка может быть утеряна")
            val choices = listOf("Напоминать о замене подписки", "Не напоминать до 1 июля")
            // Preselects index 0 when the reminder is on and index 1 when it is off, matching the
            // index test in onUpgradeReminderChoice.
            val selected = if (AppPrefs.isRemindRustoreSubUpgrade) 0 else 1
            builder.setSingleChoiceItems(choices.toTypedArray<CharSequence?>(), selected, DialogInterface.OnClickListener { dialog, which -> onUpgradeReminderChoice(dialog, which) })
            val dialog = builder.create()
            dialog.show()
        }

        private fun onUpgradeReminderChoice(dialog: DialogInterface, which: Int) {
            // Index 0 turns the reminder on and any other index turns it off; the choice is saved
            // as soon as it is tapped and the dialog closes, since no confirm button is set.
            val remind = (which == 0)
            AppPrefs.setRemindRustoreSubUpgrade(remind)
            dialog.dismiss()
        }
    }

    companion object
}
