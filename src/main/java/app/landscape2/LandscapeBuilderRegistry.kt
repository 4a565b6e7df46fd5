/*
 * Maps string ids to builder functions; registering an id again replaces its builder, and
 * getBuilder returns null for ids never registered.
 */
package app.landscape2

import rs.core.event.BooleanSignal

class LandscapeBuilderRegistry {
  private val changeEvent = BooleanSignal()
  private val builders = mutableMapOf<String, () -> Any?>()

  fun getBuilder(id: String): (() -> Any?)? = builders[id]

  fun registerBuilder(id: String, builder: () -> Any?) {
    builders[id] = builder
  }

  companion object {
    private val PHOTO_TYPE = "photo"
  }
}
