/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.veldevan.shop.network.productsearchapi;

public class SearchAPI {
}
