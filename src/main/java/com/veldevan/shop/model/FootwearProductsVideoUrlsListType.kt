/*
 * Gson type token that captures HashMap<String, String> so Gson can deserialize into that generic
 * map.
 */
package com.veldevan.shop.model

import com.google.gson.reflect.TypeToken

import java.util.HashMap

internal class FootwearProductsVideoUrlsListType : TypeToken<HashMap<String, String>>()
