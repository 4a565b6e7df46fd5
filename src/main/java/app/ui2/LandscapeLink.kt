package app.ui2

/**
 * A landscape link parsed by LandscapeUrlParser: the landscape id, the comment it points to and
 * the server domain.
 */
class LandscapeLink {
    var landscapeId: String = ""
    var comment: String? = null
    var domain: String? = null
}
