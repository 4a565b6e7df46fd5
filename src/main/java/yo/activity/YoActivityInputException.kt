package yo.activity

/** A launch intent the main activity cannot open. */
class YoActivityInputException(message: String) : Exception(message)
