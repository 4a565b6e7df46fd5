package profilerepo

import logging.LoggerFactory
import profile.ProfileSource

/** The payment domain's profile repository (AppComponent.createProfileRepo); nothing calls a member of it. */
class ProfileRepo(val source: ProfileSource, val loggerFactory: LoggerFactory)
