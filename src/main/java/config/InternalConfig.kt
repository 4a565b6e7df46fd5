package config

/** The payment sheet's internal settings, handed on with their JSON parser (app.invoice.ConfigJsonHolder). */
class InternalConfig
