/*
 * Declares an empty singleton object that has no members or behavior of its own.
 */
package com.veldevan.shop.network.canadapost.api

object CanadaPostRetrieveAPI
