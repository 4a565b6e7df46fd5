package rs.core.file

import rs.core.RsError

/** The text of a file read from a folder, an archive or a content url, or the error. */
class TextLoadResult(val text: String?, val error: RsError?)
