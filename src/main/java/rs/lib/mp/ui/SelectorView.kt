package rs.lib.mp.ui

/** A native list of items to pick one from (WindowController.createSelector). */
interface SelectorView
