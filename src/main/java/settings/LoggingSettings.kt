package settings

/** The host's monitoring settings for the payment library's logging (nothing in the tree implements it). */
interface LoggingSettings
