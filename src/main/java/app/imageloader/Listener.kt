package app.imageloader

/** Listens to the engine's loads. */
class Listener
