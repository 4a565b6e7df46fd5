package deeplink

/** The status a bank app's return link reports (its "status" parameter: success, impossible, not_found, error, failed). */
enum class DeeplinkStatus {
    SUCCESS_STATUS,
    IMPOSSIBLE_STATUS,
    NOT_FOUND_STATUS,
    ERROR_STATUS,
    FAILED_STATUS,
}
