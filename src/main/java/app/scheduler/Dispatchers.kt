package app.scheduler

/** Where the discount choice's calls deliver (the main thread), under the name its files import. */
typealias Dispatchers = dispatcher.DispatcherProvider
