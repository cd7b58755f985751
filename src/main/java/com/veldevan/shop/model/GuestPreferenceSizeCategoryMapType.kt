/*
 * Gson type token for a map from strings to string lists, keeping the generic type.
 */
package com.veldevan.shop.model

import com.google.gson.reflect.TypeToken

class GuestPreferenceSizeCategoryMapType: TypeToken<Map<String, List<String>>>()
