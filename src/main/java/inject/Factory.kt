package inject

import providers.Provider

/** A provider that builds its value from other providers. */
interface Factory : Provider
