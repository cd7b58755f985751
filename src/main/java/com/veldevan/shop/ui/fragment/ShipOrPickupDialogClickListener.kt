/*
 * Shows the fragment's ship-or-pickup view when any button of the dialog is clicked.
 */
package com.veldevan.shop.ui.fragment

import android.content.DialogInterface

class ShipOrPickupDialogClickListener(private val fragment: ProductFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.shipOrPickupView.show()
    }

}
