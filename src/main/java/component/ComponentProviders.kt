package component

import providers.Provider

/** The providers CombinedProvider is made with (nothing in the tree implements them). */
object ComponentProviders {
    interface FormatterProvider : Provider

    interface MarkerOptionsProvider : Provider
}
