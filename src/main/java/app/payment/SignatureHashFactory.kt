/*
 * Takes a hash provider and a hash mapper only as plain constructor arguments.
 */
package app.payment

internal class SignatureHashFactory(
    hashProvider: HashProvider,
    hashMapper: HashMapper,
)
