package site.fendetro.data

/**
 * Internal, so ApiClient can throw and catch it across files.
 */
internal class DefinitiveRegistrationException(message: String) : Exception(message)
