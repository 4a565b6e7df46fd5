package purchase

/** The state of a purchase on the server. */
enum class PurchaseState { CREATED, CHECKING, CHECK_FAILED, PAID, CONFIRMED, COMPLETED, CANCELLED }
