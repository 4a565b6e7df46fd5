/*
 * Holds a session manager that only this module can create or read.
 */
package app.payment

class SessionManagerHolder internal constructor(
    internal val sessionManager: SessionManager,
)
