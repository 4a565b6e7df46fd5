/*
 * Holds a single products use case so it can be passed around as one value.
 */
package app.auth

import app.usecase.GetProductsUseCase

class ProductsUseCaseHolder(val getProductsUseCase: GetProductsUseCase)
