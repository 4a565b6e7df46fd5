package purchase

/** The model of a purchase being created, as the loading screen is handed it. */
class CreatePurchaseModel
