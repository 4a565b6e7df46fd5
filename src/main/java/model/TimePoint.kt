/*
 * Lets model code name timeline.TimeMark as TimePoint.
 */
package model

typealias TimePoint = timeline.TimeMark
