package inject

/** A tool set of the payment library (logging, payment, domain, native) that its component hands on. */
interface ToolsProvider
