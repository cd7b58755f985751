/*
 * Gson type token for a map from strings to lists of string maps, keeping the generic type at
 * runtime.
 */
package com.veldevan.shop.model

import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.HashMap

internal class FootwearProductsSupplementaryDataListType : TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>()
