package logging

/** A log formatter of the payment library, as a FormatterProvider gives it (nothing in the tree implements it). */
interface LoggingFormatter
