package app.invoice

import app.dto.InvoiceDetailsDto
import kotlinx.coroutines.flow.Flow

/** Holds the invoice the sheet shows: loads it (again, when forced) and lets screens follow it. */
interface AsyncStore {
    fun observe(): Flow<InvoiceDetailsDto>

    suspend fun load(force: Boolean): Result<InvoiceDetailsDto>
}
