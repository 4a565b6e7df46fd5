package Ad

/** The skeleton actor under the package the well scene imports it from. */
typealias SpineActor = landscape.spine.SpineActor
