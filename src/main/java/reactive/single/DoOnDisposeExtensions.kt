package reactive.single

/* onDispose is called at most once, and only when disposed before upstream notifies. */
fun Single.doOnDispose(onDispose: () -> Unit): Single =
    DoOnDisposeSingle(this, onDispose)
