package environment

import providers.Provider

/** Makes the payment service's environment. */
class EnvironmentFactory : Provider {
    override fun get(): Any = Environment()

    object Holder {
        @JvmField
        val INSTANCE = EnvironmentFactory()
    }
}

/** The payment service's environment (ServiceComponent caches one); nothing calls a member of it. */
class Environment
