package fb

/** The display-object data a built display object keeps. */
typealias MpFbDisplayObjectHolder = DisplayObjectHolder
