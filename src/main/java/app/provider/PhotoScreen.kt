package app.provider

import logging.LoggerFactory
import photosource.PhotoSource

/** A photo screen of the account store's photo source (PhotoScreenProvider); nothing calls a member of it. */
class PhotoScreen(val photoSource: PhotoSource, val loggerFactory: LoggerFactory)
