package com.talradex

/**
 * Thrown by the request security service when it cannot yet secure or sign a connection.
 */
class NotReadyException(message: String? = null) : Exception(message)
