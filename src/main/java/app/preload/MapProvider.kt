package app.preload

/** Gives the window the map (radar) view; the concrete window makes it. */
interface MapProvider
