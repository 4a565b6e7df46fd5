package factory

import app.slot.Armature

/** Makes a street symbol's animation source: an armature that plays the symbol's animations. */
object SymbolFactory {
    fun create(): Armature = Armature("symbol")
}
