package products

/** The payment library's product repository, as AppDependenciesProvider's provider gives it; nothing calls a member of it. */
class ProductRepository
