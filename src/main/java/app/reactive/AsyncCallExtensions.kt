package app.reactive

import reactive.AsyncCall
import reactive.AsyncCallObserveOn
import reactive.AsyncCallSubscribe
import java.util.concurrent.Executor
import reactive.single.flatMapSingle

/* The chaining forms of reactive.AsyncCall under the names the discount choice imports. */

fun <T> AsyncCall<T>.observeOn(executor: Executor) = AsyncCallObserveOn.observeOn(this, executor)

fun <T> AsyncCall<T>.subscribe(first: AsyncCall.Observer<T>, second: AsyncCall.Observer<T>) = AsyncCallSubscribe.subscribe(this, first, second)

/** The Single of the mapper's answer to this Single's value. */
fun reactive.single.Single.flatMap(mapper: (Any?) -> reactive.single.Single) = flatMapSingle(mapper)
