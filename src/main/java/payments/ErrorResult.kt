package payments

import responses.ErrorInfo

/** Something that carries the API's error object. */
interface ErrorResult {
    fun details(): ErrorInfo?
}
