/*
 * Declares an empty singleton object that has no members.
 */
package com.veldevan.shop.network.cybersource

object CyberSourceSignatureAPI
