/*
 * Holds a CardRepository and exposes it as the read-only repository property.
 */
package app.payment

import payment.flow2.CardRepository

class RepositoryHolder2(val repository: CardRepository)
