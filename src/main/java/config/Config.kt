package config

/** The payment sheet's settings for an invoice's screens. */
class Config
