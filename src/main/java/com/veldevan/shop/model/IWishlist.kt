/*
 * An empty interface that declares no members for implementing types.
 */
package com.veldevan.shop.model

interface IWishlist {
}
