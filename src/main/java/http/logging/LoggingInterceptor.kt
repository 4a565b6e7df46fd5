/*
 * Holds a logger obtained from the factory under the name "LoggingInterceptor".
 */
package http.logging

import logging.Logger
import logging.LoggerFactory

class LoggingInterceptor(loggerFactory: LoggerFactory) {

    val logger: Logger = loggerFactory.get("LoggingInterceptor")

}
