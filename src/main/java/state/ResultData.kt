package state

/** A screen's result as a view model reads it: the request and result codes and the returned values. */
class ResultData(val requestCode: Int, val resultCode: Int) {
    var data: Map<String, Any?> = emptyMap()
}
