/*
 * The HTTP request methods GET, POST, PUT, DELETE and PATCH as enum constants.
 */
package httpclient

enum class HttpMethod { GET, POST, PUT, DELETE, PATCH }
