package app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import javax.inject.Provider
import logging.LoggerFactory

/**
 * A fragment factory over providers (DefaultFragmentFactory): a listed fragment class comes from its
 * provider, any other from the platform's no-argument constructor.
 */
open class BaseFragmentFactory(
    private val withoutArgs: @JvmSuppressWildcards Map<Class<*>, Provider<Fragment>>,
    loggerFactory: LoggerFactory
) : FragmentFactory() {
    private val logger = loggerFactory.get("FragmentFactory")

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        val provider = withoutArgs[loadFragmentClass(classLoader, className)]
            ?: return super.instantiate(classLoader, className)
        logger.log { "instantiate $className from its provider" }
        return provider.get()
    }
}
