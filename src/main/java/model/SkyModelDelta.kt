package model

/** What changed in the sky model, as its change event carries it. */
typealias SkyModelDelta = app.sky.DebugState
