/*
 * Resolves the selected and unselected text colors once, when these top-level properties
 * initialize, and exposes them through getters.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.Controller
import com.veldevan.shop.R

private val selectedColor = Controller.getInstance().getColor(R.color.lulu_black)
private val unselectedColor = Controller.getInstance().getColor(R.color.lulu_cool_gray)

fun getUnselectedColor(): Int = unselectedColor
fun getSelectedColor(): Int = selectedColor
