/*
 * Makes radar.log.RadarLog another name for log.RadarLog, one type.
 */
package radar.log

typealias RadarLog = log.RadarLog
