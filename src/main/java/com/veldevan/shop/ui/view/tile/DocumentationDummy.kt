/*
 * Declares an empty singleton object with no members.
 */
package com.veldevan.shop.ui.view.tile

object DocumentationDummy
