/*
 * Lets code in package format use time.TimeFormat by its own name.
 */
package format

typealias TimeFormat = time.TimeFormat
