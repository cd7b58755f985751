/*
 * Declares an empty class with no members or behavior.
 */
package com.veldevan.shop.network

class JSONEncoder
