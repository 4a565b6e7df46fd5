/*
 * Empty abstract type with no members, usable only as a supertype.
 */
package ads.core;

public abstract class AbstractListener {
}
