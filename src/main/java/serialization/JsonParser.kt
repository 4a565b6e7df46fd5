package serialization

/** The JSON parser the payment sheet's internal settings are read with (app.invoice.ConfigJsonHolder). */
class JsonParser
