/*
 * Holds a replaceable no-argument factory callback, initially doing nothing.
 */
package app.landscape2

class LandscapeFactoryHolder {
    var factory: () -> Unit = {}
}
