package site.fendetro.data

/**
 * Internal, so ApiClient can throw and catch it across files.
 */
internal class DefinitiveApiException(message: String) : Exception(message)
