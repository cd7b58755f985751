/*
 * Names the intent extra that carries the session id into the scan activity.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

object CardScanningConstants {

    const val SESSION_ID_KEY = "session_id"
}
