package t3

import providers.Provider

/** A provider of the payment domain's graph (PhotoScreenProvider). */
interface e_2 : Provider
