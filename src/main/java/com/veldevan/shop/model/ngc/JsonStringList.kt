package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonQualifier

/**
 *  Qualifier to transform JSON array to List<String>
 */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class JsonStringList
