/*
 * Declares CMSDisplayOrderHub as a singleton object that defines no members.
 */
package com.veldevan.shop.network.cms

object CMSDisplayOrderHub
