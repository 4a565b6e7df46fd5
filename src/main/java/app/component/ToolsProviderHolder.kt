package app.component

import inject.ToolsProvider

// Only the domain and native providers are kept; the other two are accepted but unused.
class ToolsProviderHolder(
    welritecLoggingToolsProvider: ToolsProvider,
    welritecPaymentToolsProvider: ToolsProvider,
    val welritecDomainToolsProvider: ToolsProvider,
    val welritecNativeToolsProvider: ToolsProvider,
)
