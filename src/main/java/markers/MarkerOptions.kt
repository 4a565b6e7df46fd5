package markers

/** Marker options, as a MarkerOptionsProvider gives them (nothing in the tree implements them). */
interface MarkerOptions
