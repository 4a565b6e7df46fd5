// Stand-in for the RuStore SDK core (ru.rustore.sdk:core), which no repository here serves:
// the base exception of the RuStore SDKs.
package ru.rustore.sdk.core.exception

open class RuStoreException(message: String?) : RuntimeException(message)
