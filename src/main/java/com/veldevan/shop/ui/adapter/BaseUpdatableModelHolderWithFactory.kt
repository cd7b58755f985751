/*
 * A tracked model that also acts as the ViewHolderFactory for its own view holder type V.
 */
package com.veldevan.shop.ui.adapter

abstract class BaseUpdatableModelHolderWithFactory<V : ModelViewHolder<*>> : BaseUpdatableModelHolder(), ViewHolderFactory<V>
