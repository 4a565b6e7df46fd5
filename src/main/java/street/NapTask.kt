package street

/** A man's stay on a street: the street, and how long walking its whole width takes him, ms. */
class NapTask(val street: Street) {
    var duration = 30_000L
}
