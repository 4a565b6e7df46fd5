/*
 * Exposes the shared advertising object as an AdLoaderFactory and provides a factory that builds a
 * ConsentController for a given Context.
 */
package app.sylefen

import ads.AdLoaderFactory
import ads.adapters.ConsentController
import ads.core.ConsentControllerBase
import android.content.Context
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AndroidAdvertisingHolder {
	val advertising: AdLoaderFactory
		get() {
		// The cast runs on each read and throws if the object is another type.
		return YoAdvertisingAccess.advertising as AdLoaderFactory
	}

	/** Makes the consent controller of the Android build (Google's UMP). */
	@JvmStatic
	fun getConsentControllerFactory(): ConsentControllerFactory = ConsentControllerFactory { ConsentController(it) }

	fun interface ConsentControllerFactory {
		fun create(context: Context): ConsentControllerBase
	}
}
