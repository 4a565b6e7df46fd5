package update

/** Told by a renderer about its frames; the renderer keeps the one set with setUpdateHandler. */
interface UpdateHandler
