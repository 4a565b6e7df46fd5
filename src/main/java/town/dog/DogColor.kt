package town.dog

import rs.lib.mp.pixi.DisplayObject

/** A dog's coat colour (RGB). */
class DogColor(val value: Int)

/** The tint of a dog's part: its colour under the name the dog's body sets. */
var DisplayObject.colorLight: Int
    get() = color
    set(value) {
        color = value
    }
