/*
 * Holds the JSON field name under which log event payloads are posted.
 */
package com.veldevan.shop.network.logService

class LogServiceAPI {

	companion object

	class Field {
		companion object {
			const val LOG_EVENT: String = "logEvents"
		}
	}
}
