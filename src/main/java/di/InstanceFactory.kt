package di

import providers.Provider

/** A provider that builds a new instance on each get. */
interface InstanceFactory : Provider
