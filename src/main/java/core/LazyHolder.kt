package core

/** A value made on its first use, for Java callers ([LazyFactory.create]). */
class LazyHolder(create: () -> Any?) {
    val value: Any? by lazy(create)
}
