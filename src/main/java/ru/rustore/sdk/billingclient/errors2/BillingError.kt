/*
 * Models billing errors that carry a user-facing message, a description, a numeric code and a
 * trace id. The abstract base joins the first three into the exception message and passes the
 * trace id up to BillingException, while each concrete subclass keeps all four in private fields
 * and returns them through getters it overrides. Purchase-flow cases sit under the abstract
 * PurchaseError, so callers can catch that group apart from InvoiceError. Every concrete class
 * compares, hashes and prints by reading its own getters, so two instances of the same class are
 * equal exactly when all four values match.
 */
package ru.rustore.sdk.billingclient.errors2

/**
 * The message joins userMessage, code and description in that order with single spaces;
 * joinToString writes a null element as "null", so ("Payment failed", 40, "timeout") gives
 * "Payment failed 40 timeout" and all-null input gives "null null null". The message is fixed at
 * construction from the constructor arguments.
 */
abstract class BillingError(
    userMessage: String?,
    description: String?,
    code: Int?,
    traceId: String?,
) : BillingException(
    message = listOf(userMessage, code, description)
        .joinToString(separator = " "),
    traceId = traceId,
    cause = null,
) {
    /**
     * The base class keeps none of these values itself, so every getter answer comes from the
     * subclass's own fields; the message matches them only because each concrete class here passes
     * the same arguments up.
     */
    abstract fun getUserMessage(): String?
    abstract fun getDescription(): String?
    abstract fun getCode(): Int?

    class InvoiceError(
        private val userMessage: String?,
        private val description: String?,
        private val code: Int?,
        private val traceId: String?,
    ) : BillingError(userMessage, description, code, traceId) {

        // Each constructor parameter is both passed to BillingError for the message and kept here
        // as a private field, which these getters return.
        override fun getTraceId(): String? {
            return traceId
        }

        override fun getUserMessage(): String? {
            return userMessage
        }

        override fun getDescription(): String? {
            return description
        }

        override fun getCode(): Int? {
            return code
        }

        // Because InvoiceError is final, the is-check accepts only InvoiceError instances; the
        // four values are then compared with ==, which treats two nulls as equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InvoiceError) return false

            if (getUserMessage() != other.getUserMessage()) return false
            if (getCode() != other.getCode()) return false
            if (getDescription() != other.getDescription()) return false
            if (getTraceId() != other.getTraceId()) return false

            return true
        }

        // Follows the 31-multiplier pattern over the same four values in the same order as equals,
        // so equal errors hash equally; Kotlin's hashCode on null gives 0, so with only code 7 set
        // the result goes 7, then 217, then 6727, and the arithmetic wraps on Int overflow.
        override fun hashCode(): Int {
            var result = getUserMessage().hashCode()
            result = 31 * result + getCode().hashCode()
            result = 31 * result + getDescription().hashCode()
            result = 31 * result + getTraceId().hashCode()
            return result
        }

        // Lists code before description, unlike the exception message, and prints missing values
        // as null.
        override fun toString(): String {
            return "InvoiceError(" +
                    "userMessage=${getUserMessage()}, " +
                    "code=${getCode()}, " +
                    "description=${getDescription()}, " +
                    "traceId=${getTraceId()}" +
                    ")"
        }
    }

    /**
     * Groups the purchase-flow errors; it adds no state or members and only forwards its arguments
     * to BillingError.
     */
    abstract class PurchaseError(
        userMessage: String?,
        description: String?,
        code: Int?,
        traceId: String?,
    ) : BillingError(userMessage, description, code, traceId) {

        /**
         * Same pattern as InvoiceError but under PurchaseError, so catching PurchaseError also
         * catches it; getters return the constructor values unchanged.
         */
        class PaymentError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            /**
             * Getters only read the private fields, so values never change after construction.
             */
            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            /**
             * A matching PaymentError must also have the same traceId, so the same failure
             * reported under two trace ids compares unequal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PaymentError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            /**
             * The class-name prefix is what separates this output from the other PurchaseError
             * subclasses, whose fields and layout are the same.
             */
            override fun toString(): String {
                return "PaymentError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }


        /**
         * Holds the same four values as PaymentError; the distinction is the type alone, so
         * callers choose handling with is-checks or catch clauses rather than by a field.
         */
        class PaymentCancelledError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            /**
             * Equality is per class: a PaymentCancelledError never equals a PaymentError with
             * identical values, since the is-check fails first.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PaymentCancelledError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            /**
             * Mixes the four values in the same order as equals; two errors with swapped
             * userMessage and description generally hash differently.
             */
            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "PaymentCancelledError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Another value-only subclass; nothing in it checks that code or description are present,
         * so any of the four may be null.
         */
        class AlreadyPayedError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is AlreadyPayedError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            /**
             * An instance with all four values null hashes to 0, the same as the argument-free
             * checking errors below.
             */
            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "AlreadyPayedError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Same fields and behaviour as the other PurchaseError value classes; only the type and
         * the toString prefix differ.
         */
        class PhoneValidationError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PhoneValidationError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "PhoneValidationError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Constructed with the same four nullable values; its exception message follows the
         * base-class join, so (null, 51, "no funds") gives "null 51 no funds".
         */
        class InsufficientFundsError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is InsufficientFundsError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "InsufficientFundsError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Same four-value pattern; it can serve as a HashSet element or map key because equals and
         * hashCode use the same fields.
         */
        class InvoiceIsInProgressError(
            private val userMessage: String?,
            private val description: String?,
            private val code: Int?,
            private val traceId: String?,
        ) : PurchaseError(userMessage, description, code, traceId) {

            override fun getTraceId(): String? {
                return traceId
            }

            override fun getCode(): Int? {
                return code
            }

            override fun getDescription(): String? {
                return description
            }

            override fun getUserMessage(): String? {
                return userMessage
            }

            /**
             * Compares userMessage first, then code, description and traceId, returning false at
             * the first mismatch.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is InvoiceIsInProgressError) return false

                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false

                return true
            }

            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "InvoiceIsInProgressError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Takes no arguments and passes four nulls up, so its exception message is always "null
         * null null" and every getter returns null.
         */
        class PaymentCheckingError : PurchaseError(
            userMessage = null,
            description = null,
            code = null,
            traceId = null,
        ) {
            override fun getTraceId(): String? {
                return null
            }

            override fun getCode(): Int? {
                return null
            }

            override fun getDescription(): String? {
                return null
            }

            override fun getUserMessage(): String? {
                return null
            }

            /**
             * With all getters fixed to null, any two PaymentCheckingError instances are equal,
             * and hashCode below is always 0.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PaymentCheckingError) return false
                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false
                return true
            }

            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            /**
             * Always prints PaymentCheckingError(userMessage=null, code=null, description=null,
             * traceId=null).
             */
            override fun toString(): String {
                return "PaymentCheckingError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }

        /**
         * Mirrors PaymentCheckingError with no arguments and all-null values, so instances of one
         * never equal instances of the other and both hash to 0.
         */
        class PurchaseCheckingError : PurchaseError(
            userMessage = null,
            description = null,
            code = null,
            traceId = null,
        ) {
            override fun getTraceId(): String? {
                return null
            }

            override fun getCode(): Int? {
                return null
            }

            override fun getDescription(): String? {
                return null
            }

            override fun getUserMessage(): String? {
                return null
            }

            /**
             * Every PurchaseCheckingError equals every other one, since the four null comparisons
             * always pass after the is-check.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is PurchaseCheckingError) return false
                if (getUserMessage() != other.getUserMessage()) return false
                if (getCode() != other.getCode()) return false
                if (getDescription() != other.getDescription()) return false
                if (getTraceId() != other.getTraceId()) return false
                return true
            }

            /**
             * Gives 0 for every instance, because each step is 31 * 0 + 0.
             */
            override fun hashCode(): Int {
                var result = getUserMessage().hashCode()
                result = 31 * result + getCode().hashCode()
                result = 31 * result + getDescription().hashCode()
                result = 31 * result + getTraceId().hashCode()
                return result
            }

            override fun toString(): String {
                return "PurchaseCheckingError(" +
                        "userMessage=${getUserMessage()}, " +
                        "code=${getCode()}, " +
                        "description=${getDescription()}, " +
                        "traceId=${getTraceId()}" +
                        ")"
            }
        }
    }
}
