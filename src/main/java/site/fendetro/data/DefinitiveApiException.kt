package site.fendetro.data

/**
 * Private top-level class, visible only inside this file.
 */
private class DefinitiveApiException(message: String) : Exception(message)
