package app.startup

import android.app.Activity
import android.app.AlertDialog
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The location search (the header's and the tablet's location button, the menu's Locations): the
 * user types a place's name, the device's geocoder finds where it is, the location server names
 * the place there (as the geo-location finds home), and it is selected, so the main screen shows
 * it; with no home yet it becomes the home. An empty name, or one the geocoder does not find, is
 * said under the field, and the dialog stays open.
 */
class LocationSearchDialog(private val activity: Activity) {
    private val input = EditText(activity)
    private val main = Handler(Looper.getMainLooper())

    fun show(): AlertDialog {
        input.setSingleLine()
        input.setHint(R.string.location_search_hint)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.location_search_title)
            .setView(input)
            .setPositiveButton(R.string.location_search_find, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Find keeps the dialog open until the place is selected.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { find(dialog, input.text.toString().trim()) }
        }
        dialog.show()
        return dialog
    }

    private fun find(dialog: AlertDialog, name: String) {
        input.error = null
        if (name.isEmpty()) {
            input.error = activity.getString(R.string.location_search_empty)
            return
        }
        geocode(name) { addresses ->
            val address = addresses?.firstOrNull { it.hasLatitude() && it.hasLongitude() }
            when {
                addresses == null -> input.error = activity.getString(R.string.location_search_failed)
                address == null -> input.error = activity.getString(R.string.location_search_not_found, name)
                else -> select(dialog, address)
            }
        }
    }

    /** The geocoder's places of that name, on the main thread; null when the geocoder failed. */
    private fun geocode(name: String, callback: (List<Address>?) -> Unit) {
        val geocoder = Geocoder(activity)
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(name, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    main.post { callback(addresses) }
                }

                override fun onError(errorMessage: String?) {
                    main.post { callback(null) }
                }
            })
        } else {
            Thread {
                @Suppress("DEPRECATION")
                val addresses = runCatching { geocoder.getFromLocationName(name, 1).orEmpty() }.getOrNull()
                main.post { callback(addresses) }
            }.start()
        }
    }

    /** Loads the place at the address from the location server and selects it. */
    private fun select(dialog: AlertDialog, address: Address) {
        val request = LocationInfoRequest(address.latitude.toFloat(), address.longitude.toFloat())
        request.clientItem = "app"
        val task = LocationInfoLoadTask(request)
        task.forceServer = true
        task.manual = true
        task.onFinishCallback = {
            val info = task.locationInfo
            if (!task.isSuccess || info == null) {
                input.error = activity.getString(R.string.location_search_failed)
            } else {
                val locationManager = YoModel.locationManager
                locationManager.selectLocation(info.id, locationManager.homeId == null)
                locationManager.apply()
                locationManager.save()
                dialog.dismiss()
            }
        }
        task.start()
    }
}
