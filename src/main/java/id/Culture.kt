package id

/** A landscape's culture, western or russian. */
typealias Culture = CultureController
