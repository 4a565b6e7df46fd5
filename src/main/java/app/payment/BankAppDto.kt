/*
 * Holds the name, logo URL, package name and schema of one bank app.
 */
package app.payment

data class BankAppDto(
	val name: String,
	val logoUrl: String,
	val packageName: String,
	val schema: String
)
