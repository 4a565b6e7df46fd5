package streetlife

/** The street's life under the package name the street's cars import. */
typealias StreetLife = street.StreetLife
