package state

/** The loading screen's state: it shows nothing but its progress. */
class InitialState
