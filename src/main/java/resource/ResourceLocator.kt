package resource

/** An asset's locator under the package name the GL view imports it from. */
typealias ResourceLocator = platform.ResourceLocator
