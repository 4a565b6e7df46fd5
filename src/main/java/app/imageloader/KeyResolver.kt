package app.imageloader

/** Resolves the key that a request is bound by. */
class KeyResolver
