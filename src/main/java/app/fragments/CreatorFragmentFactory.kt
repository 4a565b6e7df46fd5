/*
 * Builds each fragment from a provider registered for its loaded class, and falls back to the
 * standard FragmentFactory construction when no provider is registered for that class.
 */
package app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import javax.inject.Provider

class CreatorFragmentFactory(val creators: @JvmSuppressWildcards Map<Class<*>, Provider<Fragment>>) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        val fragmentClass = loadFragmentClass(classLoader, className)
        val creator = creators[fragmentClass]
        return if (creator != null) creator.get() else super.instantiate(classLoader, className)
    }
}
