/*
 * Wraps this Single so onSuccess sees each value before downstream does.
 */
package reactive.single

fun Single.doOnSuccess(
    onSuccess: (Any?) -> Unit,
): Single {
    return DoOnSuccessSingle(
        upstream = this,
        onSuccess = onSuccess,
    )
}
