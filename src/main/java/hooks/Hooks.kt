package hooks

/** The host's lifecycle hooks that the payment library's component is created with (nothing in the tree implements it). */
interface Hooks
