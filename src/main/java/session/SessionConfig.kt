package session

/** The payment session's configuration that the domain graph hands out (AppComponent.SessionProvider). */
interface SessionConfig
