package sessions

/** The payment session's model, whose configuration the graph's ProviderModule gives. */
object SessionModel {
    /** The session configuration; the host registers it (nothing in the tree makes one). */
    interface Config : session.SessionConfig
}
