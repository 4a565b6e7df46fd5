package gradient

import curve.ColorStop

/** The key/value curve under the package name the river's layer imports it from. */
typealias Gradient = interpolation.Gradient

/** A curve through [stops]. */
fun Gradient(stops: Array<ColorStop>): Gradient = interpolation.Gradient(*stops)
