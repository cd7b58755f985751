/*
 * Edits the first and last name on one order shipping address, looked up by the uid taken from the
 * opening route's order value. The address is loaded in onCreate and again in runAction, and
 * populateFields copies its names and stored errors into the two inputs; data object and logout
 * status events trigger refreshModel while the fragment is started. Leaving either input validates
 * the trimmed names and shows errors. The save menu item validates, writes changed names back and
 * dispatches a close route. Backing out, or a login requirement, with unsaved edits first asks for
 * confirmation.
 */
package com.veldevan.shop.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.veldevan.kernel.CollectionUtil
import com.veldevan.shop.AlertController
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.IBackoutConfirmation
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.model.Validation
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.view.LuluEditText
import com.veldevan.shop.util.CallingContext

class ShipToNameFragment : BaseFragment(), DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, IBackoutConfirmation {

    private var firstNameInput: LuluEditText? = null
    private var lastNameInput: LuluEditText? = null

    /**
     * Uid of the address to edit, read from the route's order field; it stays null without a
     * route, leaving shippingAddress null so nothing is loaded or saved.
     */
    private var addressId: String? = null

    private var shippingAddress: OrderShippingAddress? = null

    override fun getPageName(): String =
        ShipToNameFragment::class.java.simpleName

    /**
     * Input that showErrors focuses after a pass; reset at the start of each pass.
     */
    private var firstErrorView: View? = null

    private val focusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        onFocusChanged(
            this,
            view,
            hasFocus
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val route = route
        if (route != null) {
            addressId = route.order
        }

        if (addressId != null) {
            // Loaded before the view exists so onViewCreated can fill the inputs immediately.
            shippingAddress = findByUid(OrderShippingAddress.fromDataObject(null), addressId)
        }
        showMessageResource(R.string.lulu_enter_your_name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ship_to_name_fragment, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_fragment_modal, menu)

        menu.findItem(R.id.save).setOnMenuItemClickListener { item -> onSaveMenuItemClicked(this, item) }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // With these references cleared, populateFields, showErrors and validate see null and skip
        // work instead of touching a destroyed view.
        firstNameInput = null
        lastNameInput = null
    }

    override fun onStart() {
        super.onStart()
        DataObjectStatus.addListener(this)
        ModelContextStatus.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        DataObjectStatus.removeListener(this)
        ModelContextStatus.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firstNameInput = view.findViewById<View>(R.id.first_name_input) as LuluEditText
        lastNameInput = view.findViewById<View>(R.id.last_name_input) as LuluEditText

        firstNameInput!!.onFocusChangeListener = focusChangeListener
        lastNameInput!!.onFocusChangeListener = focusChangeListener


        if (shippingAddress != null) {
            populateFields()
        }
    }

    override fun runAction(callback: Runnable) {
        // Reloads the address by uid so changes reported through DataObjectStatus are picked up
        // before onModelUpdated repopulates the inputs.
        shippingAddress = findByUid(OrderShippingAddress.fromDataObject(null), addressId)
        callback.run()
    }

    override fun onModelUpdated(changed: Boolean) {
        populateFields()
    }

    private fun populateFields() {
        val address = shippingAddress ?: return

        firstNameInput?.text = address.firstName
        lastNameInput?.text = address.lastName
        // Errors stored on the address are shown on the inputs as soon as they are filled.
        showErrors(address.getErrors())
    }

    override fun onStatusChanged(status: DataObjectStatus) {
        // Only status for the address being edited triggers a reload.
        if (status.dataObject == shippingAddress) {
            refreshModel()
        }
    }

    override fun onStatusChanged(status: ModelContextStatus) {
        if (status.status == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel()
        }
    }

    /**
     * Back navigation asks for confirmation only when the trimmed inputs differ from the stored
     * names.
     */
    override fun shouldBackout(): Boolean {
        return hasChanges()
    }

    override fun onBackout(abandonFragmentRunnable: Runnable) {
        AlertController.instance.showConfirmDialog(
            activity,
            DialogInterface.OnClickListener { dialog, which ->
                onAbandonConfirmed(
                    abandonFragmentRunnable,
                    dialog,
                    which
                )
            }
        )
    }

    override fun requiresLogin(): Boolean {
        if (hasChanges()) {
            // With unsaved edits, the confirmation is shown here and, once accepted, closes this
            // screen, and the method returns true; with no edits it returns false and shows
            // nothing.
            val runnable = Runnable { closeFragment(this@ShipToNameFragment) }
            AlertController.instance.showConfirmDialog(activity,
                                                       DialogInterface.OnClickListener { dialog, which ->
                                                           onAbandonConfirmed(runnable, dialog,
                                                                              which)
                                                       })
            return true
        }
        return false
    }

    private fun showErrors(errors: List<ErrorState>) {
        firstErrorView = null

        // Last name is checked before first name, so when both have errors the first name input
        // ends up in firstErrorView and takes focus.
        if (lastNameInput != null && firstNameInput != null) {
            showError(lastNameInput!!, "last_name", errors)
            showError(firstNameInput!!, "first_name", errors)
        }

        if (firstErrorView != null) {
            firstErrorView!!.requestFocus()
        }
    }

    private fun showError(editText: LuluEditText, field: String, errors: List<ErrorState>) {
        val fieldErrors = ArrayList<ErrorState>()
        // is there an error for this field?
        for (error in errors) {
            if (field == error.field) {
                fieldErrors.add(error)
            }
        }

        // Only the first error for the field is shown; setError is not called for a field with no
        // matching errors.
        val firstError = CollectionUtil.first(fieldErrors)
        if (firstError != null) {
            editText.setError(firstError.message)
            firstErrorView = editText
        }
    }

    private fun getTrimmedText(editText: LuluEditText): String {
        val text = editText.text.toString()
        var start = 0
        var end = text.length - 1
        var foundFirst = false

        // Characters with a code at most that of space count as whitespace. For "  Ann " start
        // stops at 2, then end moves from 5 to 4, giving "Ann"; an empty or all-blank text ends
        // with start past end and yields an empty string.
        while (start <= end) {
            val char = if (foundFirst) text[end] else text[start]
            val empty = char.code <= ' '.code
            if (foundFirst) {
                // strip trailing whitespace until a non-whitespace char is found at the end
                if (!empty) break
                end--
            } else {
                // check if we've found the first non-whitespace char
                if (!empty) foundFirst = true else start++
            }
        }

        return text.subSequence(start, end + 1).toString()
    }

    private fun validate(): Boolean {
        if (firstNameInput == null || lastNameInput == null) {
            return false
        }

        val firstName = getTrimmedText(firstNameInput!!)
        val lastName = getTrimmedText(lastNameInput!!)

        // Errors from Validation.validateNames on the trimmed values are shown right away; the
        // form counts as valid only when the list is empty.
        val errors = Validation.validateNames(firstName, lastName, "ui", CallingContext(this), false)
        showErrors(errors)

        return errors.size == 0
    }

    private fun onSaveMenuItemClicked(fragment: ShipToNameFragment, item: MenuItem): Boolean {
        // Invalid input keeps the screen open with errors shown; valid input closes it, writing
        // the trimmed names back only when they changed and an address exists.
        if (fragment.validate()) {
            if (fragment.hasChanges()) {
                // update the shipping address
                if (fragment.shippingAddress != null) {
                    fragment.shippingAddress!!.setFirstAndLastName(fragment.getTrimmedText(fragment.firstNameInput!!), fragment.getTrimmedText(fragment.lastNameInput!!),
                                                                   CallingContext(fragment))
                }
            }

            val route = Route("/close", CallingContext(fragment))
            RouterService.instance.dispatchRoute(route)
        }

        // Returns true for every click, so the menu click is always reported as consumed.
        return true
    }

    private fun onAbandonConfirmed(abandonFragmentRunnable: Runnable, dialogInterface: DialogInterface, which: Int) {
        // The runnable runs without any check of the dialog or button value passed in.
        abandonFragmentRunnable.run()
    }

    private fun onFocusChanged(fragment: ShipToNameFragment, view: View, hasFocus: Boolean) {
        // Validation runs on focus loss only, so errors appear after leaving a field rather than
        // while typing.
        if (!hasFocus) {
            fragment.validate()
        }
    }

    private fun hasChanges(): Boolean {
        // With no address there is nothing to compare, so back navigation and login never prompt.
        if (shippingAddress == null) {
            return false
        }

        // Trimmed input is compared with the stored names; a cleared input view gives null, which
        // differs from any non-null stored name.
        val firstName1 = if (firstNameInput == null) null else getTrimmedText(firstNameInput!!)
        val firstName2 = shippingAddress!!.firstName
        val lastName1 = if (lastNameInput != null) getTrimmedText(lastNameInput!!) else null
        val lastName2 = shippingAddress!!.lastName

        return firstName1 != firstName2 || lastName1 != lastName2
    }

    companion object {

        /**
         * Dispatches the same close route that the save path uses; called once the confirmation in
         * requiresLogin is accepted.
         */
        private fun closeFragment(shipToNameFragment: ShipToNameFragment) {
            val route = Route("/close", CallingContext(shipToNameFragment))
            RouterService.instance.dispatchRoute(route)
        }
    }

}
