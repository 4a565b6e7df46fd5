/*
 * A collection view over a CardRepository's values. Adding always throws
 * UnsupportedOperationException, while size, contains, iteration and removal go to the backing
 * store.
 */
package mapviews

internal class MapValues(
  private val backing: CardRepository
) : AbstractMutableCollection<Any?>() {

  override fun add(element: Any?): Boolean {
    throw UnsupportedOperationException()
  }

  override fun addAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    throw UnsupportedOperationException()
  }

  override val size: Int get() = backing.size

  override fun clear() = backing.clear()

  override fun contains(element: Any?) = backing.containsValue(element)

  override fun isEmpty(): Boolean = backing.isEmpty()

  override fun iterator(): MutableIterator<Any?> = backing.valuesIterator()

  override fun remove(element: Any?): Boolean = backing.removeValue(element)

  /**
   * backing.checkIsMutable runs before the inherited bulk logic, for both this and retainAll.
   */
  override fun removeAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.removeAll(elements)
  }

  override fun retainAll(elements: kotlin.collections.Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }
}
