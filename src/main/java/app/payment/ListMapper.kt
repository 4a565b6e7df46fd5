/*
 * Maps each TagDto to a Tag with the owning repository's mapper, keeping list order.
 */
package app.payment

internal class ListMapper(private val owner: PaymentRepository) : (List<TagDto>) -> List<Tag> {

	override fun invoke(tagDtoList: List<TagDto>): List<Tag> {
		return tagDtoList.map(owner.mapper::map)
	}
}
