/*
 * Body and stripe color pair; a stripe of -1 hides stripes.
 */
package app.cat2

class CatColor(val primary: Int, val secondary: Int = -1)
