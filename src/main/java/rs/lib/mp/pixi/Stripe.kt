package rs.lib.mp.pixi

/** A flat coloured band behind a row of labels (the time bar's timeline), sized with setSize. */
class Stripe : ColorQuad()
