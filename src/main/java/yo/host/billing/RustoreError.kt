package yo.host.billing

import rs.core.RsError

/** A RuStore billing failure, with the SDK's exception. */
class RustoreError(val e: Throwable, message: String?) : RsError("rustore", message)
