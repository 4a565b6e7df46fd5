/*
 * Holds a request factory so it can be passed as one value.
 */
package app.payment

public class RequestFactoryHolder(public val requestFactory: RequestFactory)
