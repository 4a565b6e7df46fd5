package logging

/** The logging module the payment library's component is created with (app.component.LoggingStandardDependencies). */
interface LoggingDependencies
