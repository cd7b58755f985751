/*
 * Footer row model that carries only its view type.
 */
package com.veldevan.shop.ui.adapter

class GiftCardFooterModelHolder(override val type: Int) : ModelHolder
