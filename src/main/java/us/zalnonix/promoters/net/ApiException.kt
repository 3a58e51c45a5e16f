/*
 * Exception type that carries a numeric code alongside its message.
 */
package us.zalnonix.promoters.net

class ApiException(val code: Int, message: String) : Exception(message)
