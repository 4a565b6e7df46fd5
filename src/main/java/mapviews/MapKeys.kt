/*
 * A mutable set view over a CardRepository's keys that passes size, lookup, iteration, add and
 * remove to it. addAll, removeAll and retainAll first call backing.checkIsMutable, then use the
 * inherited implementations.
 */
package mapviews

import java.io.Serializable

internal class MapKeys(
  private val backing: CardRepository
) : AbstractMutableSet<Any?>(), Serializable {

  constructor() : this(CardRepository())

  /**
   * Reports success when backing.addKey returns a non-negative value.
   */
  override fun add(element: Any?): Boolean = backing.addKey(element) >= 0

  override fun addAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.addAll(elements)
  }

  override fun clear() = backing.clear()

  override fun contains(element: Any?) = backing.containsKey(element)

  override val size: Int get() = backing.size

  fun build(): Set<Any?> {
    backing.build()
    // After backing.build, an empty set is replaced by the shared EMPTY instance.
    return if (size > 0) this else EMPTY
  }

  override fun isEmpty(): Boolean = backing.isEmpty()

  override fun iterator(): MutableIterator<Any?> = backing.keysIterator()

  override fun remove(element: Any?): Boolean = backing.removeKey(element)

  override fun removeAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.removeAll(elements)
  }

  override fun retainAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }

  private companion object {
    private val EMPTY = MapKeys(CardRepository.EMPTY)
  }
}
