/*
 * Gson type token for Set<String>, letting Gson deserialize JSON arrays into string sets.
 */
package com.veldevan.shop.model

import com.google.gson.reflect.TypeToken

class SpecialSetType1: TypeToken<Set<String>>()
