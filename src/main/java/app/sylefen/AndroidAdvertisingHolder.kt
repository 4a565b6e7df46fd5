package app.sylefen

import ads.AdLoaderFactory
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AndroidAdvertisingHolder {
	@JvmStatic
	fun getAdvertising(): AdLoaderFactory {
		// The cast throws if the shared advertising object is not an AdLoaderFactory.
		return YoAdvertisingAccess.advertising as AdLoaderFactory
	}

}
