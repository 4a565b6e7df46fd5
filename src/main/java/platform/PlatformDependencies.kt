package platform

/** The platform module the payment library's component is created with (app.component.PlatformStandardDependencies). */
interface PlatformDependencies
