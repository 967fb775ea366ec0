/*
 * Exception type that holds only a message, with no extra data or behavior.
 */
package site.fendetro.data

class ApiException(message: String) : Exception(message)
