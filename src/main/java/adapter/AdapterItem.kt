package adapter

/** An item of a list adapter, as list event listeners (app.events.ListEventListener) get it. */
interface AdapterItem
