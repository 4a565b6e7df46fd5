package app.events

import adapter.AdapterItem

/** An item of the comments list; its stable key gives the adapter's stable id (app.comments.CommentsAdapter). */
interface CommentsAdapterItem : AdapterItem {
    fun stableKey(): String
}
