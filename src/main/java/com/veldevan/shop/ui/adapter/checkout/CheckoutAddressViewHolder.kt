/*
 * Shows the checkout shipping address row: the formatted address or an add-address prompt, an edit
 * label, and the first validation error from the order address or its profile address. Tapping the
 * row re-reads the current bag's shipping address and, depending on its error state, offers a
 * suggested-address dialog or an address-not-found dialog, opens the edit screen, or sends the
 * user to add or pick an address. Dialog callbacks write the user's choice back to the address
 * model and call bindAddress on the same holder, so the row refreshes without the adapter binding
 * it again. The companion factory pairs a view type with a layout id.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.gateway.TextUtils2
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.model.Region
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils

class CheckoutAddressViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int)
    : ModelViewHolder<ModelHolder>(context, parent, layoutId) {

    private val detailsView: TextView
    private val editView: TextView
    private val errorContainer: View
    private val errorMessageView: TextView

    /**
     * Built once per holder and attached again on each bind; it passes this holder along so dialog
     * callbacks can rebind the same row.
     */
    private val clickListener = View.OnClickListener { view -> onAddressClicked(context, this, view) }

    /**
     * Looks up the child views once per holder; the TextView casts throw at construction if the
     * layout lacks one of these ids.
     */
    init {

        detailsView = itemView.findViewById(R.id.checkout_address_details) as TextView
        editView = itemView.findViewById(R.id.checkout_address_edit) as TextView
        errorContainer = itemView.findViewById(R.id.checkout_address_error_container)
        errorMessageView = itemView.findViewById(R.id.checkout_address_error_message) as TextView
    }

    override fun bindModel(holder: ModelHolder) {
        // The cast throws if any other ModelHolder reaches this holder, so the factory's view type
        // must be used only for CheckoutAddressModelHolder items.
        val addressHolder = holder as CheckoutAddressModelHolder

        super.bindModel(addressHolder)

        itemView.setOnClickListener(clickListener)

        bindAddress(addressHolder.shippingAddress)
    }

    /**
     * Also called from the dialog handlers after the address model changes, so it must stay safe
     * to call outside an adapter bind.
     */
    private fun bindAddress(address: OrderShippingAddress?) {
        val resources = itemView.resources

        // With no address the row shows the add prompt and the edit label is cleared.
        if (address == null) {
            detailsView.text = resources.getString(R.string.checkout_add_shipping_address)
            editView.text = null
        } else {
            detailsView.text = FormattingUtils.formatAddress(address)
            editView.text = resources.getText(R.string.edit_address)
        }

        val profileAddress = address?.getProfileAddress()
        // Errors on the order address win, and the profile address is checked only when the order
        // address has none. For example, an order address with no errors and a profile address
        // with errors [A, B] shows A.
        var errorState = address?.getErrors()?.firstOrNull()

        if (errorState == null) {
            errorState = profileAddress?.getErrors()?.firstOrNull()
        }

        // The container is hidden rather than left empty when neither address reports an error, so
        // the row collapses.
        errorContainer.visibility = if (errorState != null) View.VISIBLE else View.GONE
        errorMessageView.text = errorState?.message
    }

    companion object {

        /**
         * The returned factory captures type and layoutId, and each createViewHolder call inflates
         * a new holder with that layout.
         */
        fun createViewHolderFactory(type: Int,
                                    @LayoutRes layoutId: Int
        ): ViewHolderFactory<CheckoutAddressViewHolder> {

            return object : ViewHolderFactory<CheckoutAddressViewHolder> {

                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutAddressViewHolder {
                    return CheckoutAddressViewHolder(context, parent, layoutId)
                }

                override val type: Int = type
            }
        }

        /**
         * Reads the shipping address from the current bag at tap time rather than from the bound
         * model. It then takes the first matching branch: a pending suggestion, then address not
         * found, then an existing profile address, then no address.
         */
        private fun onAddressClicked(context: Context, holder: CheckoutAddressViewHolder, view: View) {
            val resources = context.resources
            val address = Order(null).getCurrentBag().getShippingAddress()
            val profileAddress = address?.getProfileAddress()
            val hasPendingDavError = address != null && address.hasErrorInNamespace("network", "dav_suggestion_pending")

            // Because && binds tighter than ||, this is true when the order address has the
            // pending network error, or when a profile address exists and is flagged as pending.
            if (hasPendingDavError || profileAddress != null && profileAddress.isDavSuggestionPending) {

                // Each value is taken from the order address when non-null and otherwise from the
                // profile address, then passed positionally to formatAddressLines.
                val davAddress1 = address?.region ?: profileAddress?.region
                val davAddress2 = address?.city2 ?: profileAddress?.city2
                val davCity = address?.postalCode2 ?: profileAddress?.postalCode2
                val davState = address?.street ?: profileAddress?.street
                val davCountry = address?.addressId ?: profileAddress?.addressId
                val davPostalCode = address?.country ?: profileAddress?.country
                val addressString = FormattingUtils.formatAddressLines(
                        null,
                        null,
                        davAddress1,
                        davAddress2,
                        davCity,
                        davState,
                        davPostalCode,
                        davCountry,
                        null)

                // The positive button applies the suggestion and the negative one keeps the
                // entered address; both end by rebinding this holder.
                AlertController.getInstance().showDialog(context, addressString,
                        resources.getString(R.string.google_recommends),
                        resources.getString(R.string.use_google_recommendation),
                        resources.getString(R.string.alert_dialog_button_cancel),
                        DialogInterface.OnClickListener { di, i -> onDavAccept(view, address, profileAddress, holder, di, i) },
                        DialogInterface.OnClickListener { di, i -> onDavDecline(view, address, profileAddress, holder, di, i) })

            } else if (address != null && address.hasErrorInNamespace("network", "dav_address_not_found")
                    || profileAddress != null && profileAddress.isDavAddressNotFound) {

                // Reached when the order address has the not-found network error or the profile
                // address is flagged as not found; the buttons are retry and edit.
                var message = resources.getString(R.string.address_not_found_message)
                message += ("\n\n" + FormattingUtils.formatAddress(address)).trim()

                AlertController.getInstance().showDialog(context,
                        message,
                        resources.getString(R.string.alert_dialog_title_error),
                        resources.getString(R.string.alert_dialog_button_retry),
                        resources.getString(R.string.address_not_found_edit),
                        DialogInterface.OnClickListener { di, i -> onAddressNotFoundRetry(address, view, holder, di, i) },
                        DialogInterface.OnClickListener { di, i -> onAddressNotFoundEdit(address, view, di, i) })

            } else if (profileAddress != null) {

                // With no address-verification issue, an existing profile address is opened
                // modally for editing by its uid.
                val route = Route("/edit_address", CallingContext(view))
                route.enableModal()
                route.address = profileAddress.uid

                Controller.getInstance().handleRoute(route)

            } else {

                // With no profile address, the filter selects profile addresses for the selected
                // region with isTaxable false. If none match, the user goes to add an address;
                // otherwise they go to the checkout address list.
                val filter = DataObjectFilter()
                filter.colorCode = Region(null).getSelectedRegionUid()
                filter.isTaxable = false

                val addresses = ProfileAddress.getInstance(null).findAll<ProfileAddress>(filter)
                val path = if (addresses.isEmpty()) "/add_address" else "/checkout_address_list"
                val route = Route(path, CallingContext(view))

                TextUtils2.handleAsModal(route, route)
            }
        }

        /**
         * Writes the accept or decline choice to the order address when it has a region, otherwise
         * to the profile address, then rebinds the row. The address is non-null asserted, so
         * callers must pass an order address.
         */
        private fun applyDavChoice(view: View,
                                   address: OrderShippingAddress?,
                                   profileAddress: ProfileAddress?,
                                   holder: CheckoutAddressViewHolder,
                                   usingGeneratedAddress: Boolean) {
            val context = CallingContext(view)

            if (address!!.region != null) {
                address.setUsingDavSuggestion(usingGeneratedAddress, context)
            } else if (profileAddress != null) {
                profileAddress.setUsingDavSuggestion(usingGeneratedAddress, context)
            }

            holder.bindAddress(address)
        }

        /**
         * Accepting passes true, so the suggested address is used.
         */
        private fun onDavAccept(view: View,
                                address: OrderShippingAddress?,
                                profileAddress: ProfileAddress?,
                                holder: CheckoutAddressViewHolder,
                                di: DialogInterface,
                                i: Int) {
            applyDavChoice(view, address, profileAddress, holder, true)
        }

        /**
         * Declining passes false, so the user's own entry is kept.
         */
        private fun onDavDecline(view: View,
                                 address: OrderShippingAddress?,
                                 profileAddress: ProfileAddress?,
                                 holder: CheckoutAddressViewHolder,
                                 di: DialogInterface,
                                 i: Int) {
            applyDavChoice(view, address, profileAddress, holder, false)
        }

        /**
         * Retry clears the suggestion flag on the order address and redraws the row; the non-null
         * assertion requires an order address.
         */
        private fun onAddressNotFoundRetry(address: OrderShippingAddress?,
                                           view: View,
                                           holder: CheckoutAddressViewHolder,
                                           di: DialogInterface,
                                           i: Int) {
            address!!.setUsingDavSuggestion(false, CallingContext(view))
            holder.bindAddress(address)
        }

        /**
         * Opens the profile address editor modally; nothing happens when the order address has no
         * profile address uid.
         */
        private fun onAddressNotFoundEdit(address: OrderShippingAddress?, view: View, di: DialogInterface, i: Int) {
            val profileAddressUid = address!!.getProfileAddressUid()
            if (profileAddressUid != null) {
                val route = Route("/edit_address", CallingContext(view))
                route.enableModal()
                route.address = profileAddressUid

                Controller.getInstance().handleRoute(route)
            }
        }
    }
}
