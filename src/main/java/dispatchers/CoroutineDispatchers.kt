package dispatchers

/** The dispatchers a payment sheet screen runs its work on. */
class CoroutineDispatchers
