package app.usecase

/** Loads the products the payment service sells (its use case, held by app.auth.ProductsUseCaseHolder). */
interface GetProductsUseCase
