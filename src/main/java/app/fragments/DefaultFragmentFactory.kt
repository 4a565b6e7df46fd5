/*
 * Passes a map of no-argument fragment providers and a logger factory unchanged to
 * BaseFragmentFactory, adding no behavior of its own.
 */
package app.fragments

import androidx.fragment.app.Fragment
import javax.inject.Provider
import logging.LoggerFactory

class DefaultFragmentFactory constructor(
  withoutArgs: @JvmSuppressWildcards Map<Class<*>, Provider<Fragment>>,
  loggerFactory: LoggerFactory
) : BaseFragmentFactory(withoutArgs, loggerFactory)
