package com.veldevan.shop.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button

import app.gateway.TextUtils2

import com.google.android.material.switchmaterial.SwitchMaterial
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.findMatchingRoute
import com.veldevan.shop.model.CanadaPostAddress
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.IBackoutConfirmation
import com.veldevan.shop.model.IProfileAddress
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.RegionAddressState
import com.veldevan.shop.model.RegionCountrySynonym
import com.veldevan.shop.model.Validation
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.canadapost.action.CanadaPostAddressLookupAction
import com.veldevan.shop.network.canadapost.action.CanadaPostAddressRetrieveAction
import com.veldevan.shop.ui.adapter.AutoCompleteAddressAdapter
import com.veldevan.shop.ui.adapter.HintSpinnerAdapter
import com.veldevan.shop.ui.view.AutoCompleteEditText
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.LuluEditText
import com.veldevan.shop.ui.view.LuluSpinner
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.ViewUtil

import java.util.Locale

/**
 * Fragment to add or edit a profile address.
 */
class AddEditAddressFragment : BaseFragment(), DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, IBackoutConfirmation, IProfileAddress {

    // Private Variables provided to Fragment
    private var editing: Boolean = false
    /**
     * Read from the route in onCreate; a non-null value puts the fragment in editing mode and is
     * the uid that onCreate and runAction resolve into address.
     */
    private var addressId: String? = null
    /**
     * Three-letter code of the selected region, set in onViewCreated. When it is non-empty, the
     * countryCode getter returns it instead of the country field's text, and submit saves only
     * when RegionCountrySynonym reports a synonym for it.
     */
    private var defaultCountryCode: String? = null
    /**
     * Built in onViewCreated; while it is null the state getter returns null.
     */
    private var stateAdapter: HintSpinnerAdapter? = null
    /**
     * provinceNames and provinceCodes are parallel: the same index is the same province, and both
     * are filled together in onViewCreated. The code at list index i is shown at spinner position
     * i + 1, because position 0 counts as no selection.
     */
    private var provinceNames: MutableList<String> = ArrayList()
    private var provinceCodes: MutableList<String> = ArrayList()
    /**
     * Last position reported by the spinner listener; 0 means nothing is selected.
     */
    private var selectedStatePosition: Int = 0
    /**
     * The stored address being edited, or null when adding. It is resolved by uid in onCreate and
     * again in runAction, and submit writes into it when it is present.
     */
    private var address: ProfileAddress? = null
    /**
     * Created in onCreateView; lookup callbacks push suggestions into it and the item click
     * listener reads them back by index.
     */
    private lateinit var autoCompleteAdapter: AutoCompleteAddressAdapter
    /**
     * The most recent lookup. Before a new one starts, the previous one is failed, and its
     * callback is ignored because it no longer matches this field.
     */
    private var lookupAction: CanadaPostAddressLookupAction? = null

    // UI Widgets
    private lateinit var smartDefaultsSwitch: SwitchMaterial
    /**
     * These lateinit views are bound in onCreateView. The IProfileAddress getters check
     * isInitialized, so Validation gets null rather than an exception when it reads them before
     * the view exists.
     */
    private lateinit var countryField: LuluEditText
    private lateinit var firstNameField: LuluEditText
    private lateinit var lastNameField: LuluEditText
    private lateinit var address1Field: LuluEditText
    private lateinit var address2Field: LuluEditText
    private lateinit var cityField: LuluEditText
    private lateinit var postalCodeField: LuluEditText
    private lateinit var phoneField: LuluEditText
    private lateinit var stateSpinner: LuluSpinner
    private lateinit var saveButton: Button

    /**
     * Set once the fragment is closing, so leaving needs no confirmation
     */
    private var closing: Boolean = false

    // Set once the address1 field has been emptied; lets autocomplete run while editing
    private var addressCleared: Boolean = false
    /**
     * Reset at the start of each showErrors call and overwritten by every field that gets a fresh
     * error, so the last field processed keeps it.
     */
    private var firstErrorView: View? = null

    /**
     * Validates the form whenever a field loses focus.
     */
    private val focusListener: View.OnFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            view.clearFocus()
            // Passing true here means showErrors receives false, so a field losing focus is marked
            // with errors but focus is not moved.
            validate(true)
        }
    }

    /**
     * Runs Validation.validateAddress with this fragment as the address source, shows the errors,
     * and returns true only when the list is empty. The flag goes to Validation unchanged but is
     * negated for showErrors, so validate(false) from submit is the call that requests focus on
     * the first failing field.
     */
    private fun validate(focusFirstError: Boolean): Boolean {
        val errors: List<ErrorState> = Validation.validateAddress(this, true, "ui", CallingContext(this), focusFirstError)
        showErrors(errors, !focusFirstError)
        return errors.isEmpty()
    }

    /**
     * Applies errors from two sources. Errors stored on the saved address for this key are shown
     * only while the field still holds the saved value, so an edited field does not show a stale
     * message: a stored postal code error for "K1A" is skipped once the field reads "K1B". Errors
     * for the key in the current validation list are always shown and record the field as
     * firstErrorView.
     */
    private fun applyFieldErrors(editText: LuluEditText, value: String?, key: String, errors: List<ErrorState>) {
        val profileAddress: ProfileAddress? = address
        if (profileAddress != null) {
            CollectionUtil.first(profileAddress.getErrors().filter { key == it.getField() })?.message?.let { message ->
                if (value == editText.text.toString()) {
                    editText.setError(message)
                }
            }
        }
        CollectionUtil.first(errors.filter { key == it.getField() })?.message?.let { message ->
            editText.setError(message)
            firstErrorView = editText
        }
    }

    /**
     * Fields are processed in reverse of the form order, so the field that keeps firstErrorView is
     * the earliest one with an error in the sequence country, first name, last name, address 1,
     * address 2, city, state, postal code, phone.
     */
    private fun showErrors(errors: List<ErrorState>, focusFirstError: Boolean) {
        firstErrorView = null
        val profileAddress: ProfileAddress? = address
        applyFieldErrors(phoneField, profileAddress?.addressLine3, "phone", errors)
        applyFieldErrors(postalCodeField, profileAddress?.postalCode, "postal_code", errors)
        errors.forEach {
            // State errors come only from the current list; the spinner has no stored-value check.
            if ("state" == it.getField()) {
                stateSpinner.setError(it.message)
                firstErrorView = stateSpinner
            }
        }
        applyFieldErrors(cityField, profileAddress?.city, "city", errors)
        applyFieldErrors(address2Field, profileAddress?.addressLine2, "address2", errors)
        applyFieldErrors(address1Field, profileAddress?.addressLine1, "address1", errors)
        applyFieldErrors(lastNameField, profileAddress?.lastName, "last_name", errors)
        applyFieldErrors(firstNameField, profileAddress?.firstName, "first_name", errors)
        applyFieldErrors(countryField, profileAddress?.countryCode, "country", errors)
        if (focusFirstError) {
            firstErrorView?.requestFocus()
        }
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment; it only
     * schedules the autocomplete runnable.
     */
    private val handler: Handler = Handler()

    /**
     * Reads the field when it runs rather than when it was posted, so the lookup uses the text
     * present after the delay.
     */
    private val autoCompleteRunnable: Runnable = object : Runnable {
        override fun run() {
            if (this@AddEditAddressFragment::address1Field.isInitialized) {
                lookupAddress(address1Field.text.toString())
            }
        }
    }

    /**
     * Fails and drops any previous lookup, then builds a new one for the selected region's country
     * code. With no region, or no country code, no lookup starts and lookupAction stays null. The
     * callback updates suggestions only while a host activity exists and the action is still the
     * current one, on success or when an error is reported.
     */
    private fun lookupAddress(str: String) {
        if (lookupAction != null) {
            lookupAction!!.fail()
            lookupAction = null
        }
        val countryCode: String? = TextUtils2.getSelectedRegion(null)?.countryCode
        countryCode?.let {
            lookupAction = CanadaPostAddressLookupAction(str, it, ProfileInfo(null), CallingContext(this)) { action, success, error ->
                if (hostActivity != null && action == lookupAction) {
                    if (success || error != null) {
                        autoCompleteAdapter.updateSuggestions(lookupAction!!.suggestions)
                    }
                }
            }
            // lookupAction is assigned before requeue, so the identity check in the callback can
            // match this action.
            lookupAction!!.requeue()
        }
    }

    /**
     * A null id does nothing. Otherwise a progress dialog is shown, and the region's language
     * code, or an empty string when no region is selected, decides which returned address is used.
     */
    private fun retrieveAddress(retrieveId: String?) {
        if (retrieveId == null) {
            return
        }
        val region: Region? = TextUtils2.getSelectedRegion(null)
        val language: String = region?.languageCode ?: ""
        showProgressDialog(0, true)
        CanadaPostAddressRetrieveAction(retrieveId, region, CallingContext(this)) { action, _, _ ->
            if (hostActivity == null) {
                return@CanadaPostAddressRetrieveAction
            }
            // Only results delivered as a retrieve action are read; anything else leaves the
            // dialog showing.
            if (action !is CanadaPostAddressRetrieveAction) {
                return@CanadaPostAddressRetrieveAction
            }
            val addressList: List<CanadaPostAddress> = action.addresses
            // Prefer the address in the current language, else take the first one
            val address: CanadaPostAddress? = if (addressList.size == 1) {
                addressList.firstOrNull()
            } else {
                synchronized(addressList) {
                    addressList.firstOrNull { language == it.getLocale() }
                } ?: addressList.firstOrNull()
            }
            address?.let { fillFromCanadaPost(it) }
            dismissProgressDialog()
            (address1Field.editText as AutoCompleteEditText).dismissDropDown()
            ViewUtil.hideKeyboard(address1Field)
        }.requeue()
    }

    private fun fillFromCanadaPost(location: CanadaPostAddress) {
        this.address1Field.setText(location.getStreetAddress())
        this.address2Field.setText(location.province)
        this.postalCodeField.setText(location.postalCode)
        val dynamicsCode: String? = location.country

        provinceCodes.forEachIndexed { index, province ->
            if (province == dynamicsCode) {
                stateSpinner.setSelectedItemPosition(index + 1)
            }
        }
        this.cityField.setText(location.city)
    }

    /**
     * Sets closing before dispatching so shouldBackout returns false and the close is not held up
     * by another confirmation.
     */
    private val closeRunnable: Runnable = Runnable {
        closing = true
        RouterService.getInstance().dispatchRoute(Route("/close", CallingContext(this@AddEditAddressFragment)))
    }

    /**
     * Saves the current [ProfileAddress] if all fields are valid, then leaves the screen
     */
    private fun submit() {
        // Nothing happens unless validation passes. Then either the address is saved and routing
        // follows, or the else branch logs and falls through to the close dispatch at the end.
        if (validate(false)) {
            if (RegionCountrySynonym.create(null).hasSynonym(this.defaultCountryCode)) {
                Logger.d(TAG, "Add profile address to account.")
                val nickName = this.nickName
                val line1 = address1Field.text.toString()
                val line2 = address2Field.text.toString()
                val countryCode = this.countryCode
                val line3 = phoneField.text.toString()
                val firstName = firstNameField.text.toString()
                val lastName = lastNameField.text.toString()
                // The postal code is upper-cased with the default locale before it is saved.
                val postalCode = postalCodeField.text.toString().uppercase(Locale.getDefault())
                val city = cityField.text.toString()
                val state = this.state
                val primary = smartDefaultsSwitch.isChecked
                // When adding, a fresh ProfileAddress with a new uid receives the update.
                val newAddress = this.address ?: ProfileAddress.getInstance(null).cloneWithNewUid()
                newAddress.applyUpdate(primary,
                    nickName,
                    firstName,
                    lastName,
                    line1,
                    line2,
                    city,
                    state,
                    countryCode,
                    postalCode,
                    line3,
                    null,
                    CallingContext(this))

                ViewUtil.hideKeyboard(smartDefaultsSwitch)

                // With no current route, or a route that blocks popping to itself, the screen
                // simply closes after saving.
                val listAddressRouteFound = this.route

                if (listAddressRouteFound == null || listAddressRouteFound.isBlockPopToIfFound) {
                    // Unable to find route to pop off to
                    RouterService.getInstance().dispatchRoute(Route("/close", CallingContext(this)))
                    return
                }

                // The let block ignores its receiver; the result is the first route RouterService
                // finds among the credit card and checkout paths.
                val editPaymentCardRoute: Route? = listAddressRouteFound.let {
                    RouterService.getInstance().findMatchingRoute(listOf("/edit_credit_card", "/add_credit_card", "/checkout"))
                }

                if (editPaymentCardRoute == null) {
                    // Unable to find route to pop off to
                    RouterService.getInstance().dispatchRoute(Route("/close", CallingContext(this)))
                    return
                }

                // Only when the route found is "/checkout", and an address-list, add-address or
                // checkout route also exists, is the new address applied to the current bag.
                editPaymentCardRoute.let {
                    val screenToLoad: Route? = RouterService.getInstance().findMatchingRoute(listOf("/checkout_address_list", "/add_address", "/checkout"))
                    if (screenToLoad != null && editPaymentCardRoute.path.equals("/checkout")) {
                        val order: Order = TextUtils2.getCurrentBag(null)
                        order.applyProfileAddress(newAddress, CallingContext(this))
                    }
                }
                // Returns early only when the pop reached the target route; otherwise the close
                // dispatch below runs.
                val isCheckoutReached: Boolean = RouterService.getInstance().popToRoute(editPaymentCardRoute.path)

                if (isCheckoutReached) {
                    return
                }
            } else {
                Logger.e(TAG, "This should not occur. Province was not properly selected, and caused a null country province pair")
            }
            // Reached when the pop fails or when the region code has no synonym.
            RouterService.getInstance().dispatchRoute(Route("/close", CallingContext(this)))
        }
    }

    /**
     * Re-resolves the address by uid right before the action runs, so the action sees the stored
     * object as it is now.
     */
    override fun runAction(action: Runnable) {
        address = findByUid(ProfileAddress.getInstance(null), this.addressId)
        action.run()
    }

    /**
     * When there are unsaved changes, a confirmation dialog is shown whose positive answer runs
     * closeRunnable, and true is returned; otherwise false.
     */
    override fun requiresLogin(): Boolean {
        return if (shouldBackout()) {
            val closingRunnable = closeRunnable
            AlertController.getInstance().showConfirmDialog(activity, { _, _ -> closingRunnable.run() })
            return true
        } else {
            false
        }
    }

    override fun shouldBackout(): Boolean {
        if (closing) {
            return false
        }
        if (!this.editing) {
            if (smartDefaultsSwitch.isChecked != TextUtils.isEmpty(ProfileAddress.getInstance(null).primaryAddressUid)) {
                return true
            }
            if (!firstNameField.text.toString().trim().isEmpty() ||
                    !lastNameField.text.toString().trim().isEmpty() ||
                    !address1Field.text.toString().trim().isEmpty() ||
                    !address2Field.text.toString().trim().isEmpty() ||
                    !cityField.text.toString().trim().isEmpty() ||
                    !phoneField.text.toString().trim().isEmpty() ||
                    !postalCodeField.text.toString().trim().isEmpty() ||
                    stateSpinner.spinner.selectedItemPosition > 0) {
                return true
            }
        } else {
            //User is editing same data
            val address: ProfileAddress? = this.address
            if (address != null) {
                val newState: String? = this.state
                if (address.isPrimaryAddress != smartDefaultsSwitch.isChecked ||
                        firstNameField.text.toString().trim() != address.firstName ||
                        lastNameField.text.toString().trim() != address.lastName ||
                        address1Field.text.toString().trim() != address.addressLine1 ||
                        (address.addressLine2 != null && address2Field.text.toString().trim() != address.addressLine2) ||
                        cityField.text.toString().trim() != address.city ||
                        phoneField.text.toString().trim() != address.addressLine3 ||
                        postalCodeField.text.toString().trim() != address.postalCode ||
                        (stateSpinner.spinner.selectedItemPosition > 0 && newState != address.state)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The action is dereferenced with !!, so callers must pass a non-null action; it runs only on
     * the positive answer.
     */
    override fun onBackout(action: Runnable?) {
        AlertController.getInstance().showConfirmDialog(activity, { _, _ -> action!!.run() })
    }

    /** @return the address label followed by one more than the highest number ending any existing nick name
     */
    override val nickName: String? get() {
        // Each nick name is split after its last space and the rest parsed as an integer. For
        // "Home 2", "Work" and a null nick name the parsed values are 2, 0 and 0, so the result is
        // the label followed by " 3". A name with no space is parsed whole, because lastIndexOf
        // returns -1. Parse or cast failures count as 0.
        val origAddress: ProfileAddress = address ?: ProfileAddress.getInstance(null).cloneWithNewUid()
        val filter = DataObjectFilter()
        // The list is filtered with taxable set to true.
        filter.taxable = true
        val currentAddressList: List<DataObject?> = origAddress.findAll<ProfileAddress>(filter)
        var max = 0
        for (currentAddress in currentAddressList) {
            val number: Int = try {
                val nickName: String? = (currentAddress as ProfileAddress).nickName
                if (nickName != null) {
                    Integer.parseInt(nickName.substring(nickName.lastIndexOf(" ") + 1))
                } else {
                    0
                }
            } catch (e: Exception) {
                0
            }
            max = Math.max(number, max)
        }
        return Controller.getInstance().getString(R.string.MY_CLOTHING_CHECKOUT_ADD_ADDRESS) + " " + (max + 1)
    }

    /**
     * @return text of the address line 1 field
     */
    override val addressLine1: String? get() {
        return if (::address1Field.isInitialized) address1Field.text.toString() else null
    }

    /**
     * @return text of the address line 2 field
     */
    override val addressLine2: String? get() {
        return if (::address2Field.isInitialized) address2Field.text.toString() else null
    }

    /**
     * @return phone number associate with phone number field in the address
     */
    override val addressLine3: String? get() {
        return if (::phoneField.isInitialized) phoneField.text.toString() else null
    }

    /**
     * @return address first name in string format
     */
    override val firstName: String? get() {
        return if (::firstNameField.isInitialized) firstNameField.text.toString() else null
    }

    /**
     * @return last name asociated with the profile address
     */
    override val lastName: String? get() {
        return if (::lastNameField.isInitialized) lastNameField.text.toString() else null
    }

    /**
     * @return the region's country code, or else the text of the country field
     */
    override val countryCode: String? get() {
        // The region code takes priority over the field's text.
        return if (!TextUtils.isEmpty(this.defaultCountryCode)) {
            this.defaultCountryCode
        } else if (::countryField.isInitialized) countryField.text.toString() else null
    }

    /**
     * @return the state for the selected spinner item, or null when none is selected
     */
    override val state: String? get() {
        // Position 0 gives null; any other position gives the adapter's label at that position.
        return if (::stateSpinner.isInitialized && stateAdapter != null && stateSpinner.spinner.selectedItemPosition > 0) {
            stateAdapter!!.getLabel(stateSpinner.spinner.selectedItemPosition)
        } else null
    }

    /**
     * @return trimmed postal code; the field is updated when trimming changed it
     */
    override val postalCode: String? get() {
        // Strips leading and trailing characters up to and including space, control characters
        // among them, and writes the result back only when it differs. For example, " k1a 0b1 "
        // becomes "k1a 0b1" both in the field and in the return value.
        if (!::postalCodeField.isInitialized) {
            return null
        }
        val s = postalCodeField.text.toString()
        val s2 = s.trim { it <= ' ' }
        if (s != s2) {
            postalCodeField.setText(s2)
        }
        return s2
    }

    /**
     * @return city name associated with the address
     */
    override val city: String? get() {
        return if (::cityField.isInitialized) cityField.text.toString() else null
    }

    /**
     * @param savedInstanceState The last saved instance state of the Fragment,
     * or null if this is a freshly created Fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Issues the address list query, then resolves the address by uid. editing becomes true
        // whenever the route supplies an id, even if no address is found; onModelUpdated then
        // shows the empty state.
        super.onCreate(savedInstanceState)
        val route: Route? = this.route
        if (route != null) {
            addressId = route.getAddress()
        }
        ProfileAddress.getInstance(null).queryList<ProfileAddress>(null, null)
        if (addressId != null) {
            this.editing = true
            address = findByUid(ProfileAddress.getInstance(null), this.addressId)
        }
    }

    /**
     * Repopulates the fields, then shows a banner for the first stored error that is not tied to a
     * field, skipping the two ship-destination codes, or hides the banner. In edit mode, a missing
     * address or an unsupported country replaces the form with an empty state linking to
     * "/profile" and returns before hideEmptyState.
     */
    override fun onModelUpdated(force: Boolean) {
        populateFields()

        // Find first error that is not tied to a field
        val errors: MutableList<ErrorState> = ArrayList()
        address?.let { address ->
            address.getAllErrorStates().forEach { errorState ->
                if (errorState.field == null &&
                        "INVALID_HAZMAT_SHIP_DESTINATION" != errorState.code &&
                        "INVALID_XBORDER_SHIP_DESTINATION" != errorState.code) {
                    errors.add(errorState)
                }
            }
        }
        val error: ErrorState? = CollectionUtil.first(errors)
        if (error != null) {
            showBanner(Banner.Style.ERROR, error.message)
        } else {
            hideBanner()
        }

        // Hide content if country is not supported
        if (this.editing) {
            if (address == null || !address!!.isCountrySupported()) {
                ViewUtil.hideKeyboard(emptyStateFlipper)
                showEmptyStateWithRoute(getString(R.string.MY_CLOTHING_ADDRESS_NOT_SHIPPABLE_TITLE),
                        getString(R.string.MY_CLOTHING_ADDRESS_NOT_SHIPPABLE_TEXT),
                        Route("/profile", CallingContext(this)))
                return
            }
        }
        hideEmptyState()
    }

    override fun onStatusChanged(status: ModelContextStatus) {
        // A logout context change refreshes the model, so the form is rebuilt for the new state.
        if (status.status == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) refreshModel()
    }

    override fun onStatusChanged(status: DataObjectStatus) {
        // Only status changes for the address being edited trigger a refresh.
        if (status.dataObject.equals(this.address)) {
            refreshModel()
        }
    }

    /**
     * @param inflater   The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container  If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     * @return The view of the address form
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_add_edit_profile_address, container, false)
        this.emptyStateFlipper = view.findViewById(R.id.emptyStateFlipper)
        this.banner = view.findViewById(R.id.banner)
        this.countryField = view.findViewById(R.id.fragment_add_profile_address_content_country)
        this.address1Field = view.findViewById(R.id.fragment_add_profile_address_content_address1)
        this.address2Field = view.findViewById(R.id.fragment_add_profile_address_content_address2)
        this.cityField = view.findViewById(R.id.fragment_add_profile_address_content_city)
        this.firstNameField = view.findViewById(R.id.fragment_add_profile_address_content_first_name)
        this.lastNameField = view.findViewById(R.id.fragment_add_profile_address_content_last_name)
        this.postalCodeField = view.findViewById(R.id.fragment_add_profile_address_content_postal_code)
        this.stateSpinner = view.findViewById(R.id.fragment_add_profile_address_content_state)
        this.saveButton = view.findViewById(R.id.fragment_add_address_bottom_bar_save)
        this.phoneField = view.findViewById(R.id.fragment_add_profile_address_content_address3)
        // The switch is shown only when smart defaults are enabled; its checked state is read either way.
        smartDefaultsSwitch = view.findViewById(R.id.fragment_add_profile_address_content_smart_default_switch)
        if (!Config.getInstance().checkoutSmartDefaultsEnabled) {
            smartDefaultsSwitch.visibility = View.GONE
        }
        address1Field.setOnFocusChangeListener(focusListener)
        this.autoCompleteAdapter = AutoCompleteAddressAdapter(context)
        val edittext: AutoCompleteEditText = address1Field.editText as AutoCompleteEditText
        edittext.setAdapter(autoCompleteAdapter)
        // The suggestion's city value holds the Id passed to retrieveAddress (its province the text shown).
        edittext.setOnItemClickListener { _, _, i, _ -> retrieveAddress(autoCompleteAdapter.getSuggestion(i).city) }
        return view
    }

    /**
     * @param menu The options menu in which you place your items.
     * @param inflater Inflater to use to inflate the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflates the save menu; tapping its item runs submit and consumes the click.
        inflater.inflate(R.menu.menu_save_max_padding, menu)
        super.onCreateOptionsMenu(menu, inflater)
        val item: MenuItem = menu.findItem(R.id.menu_action_save)
        item.setOnMenuItemClickListener {
            submit()
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // Listeners are registered only between onStart and onStop, so model callbacks do not
        // reach a stopped fragment.
        DataObjectStatus.addListener(this)
        ModelContextStatus.addListener(this)
        // The title depends on the mode fixed in onCreate.
        showMessageResource(if (editing) R.string.MY_CLOTHING_CHECKOUT_EDIT_ADDRESS_TITLE else R.string.MY_CLOTHING_CHECKOUT_ADD_ADDRESS_TITLE)
    }

    override fun onStop() {
        super.onStop()
        DataObjectStatus.removeListener(this)
        ModelContextStatus.removeListener(this)
    }

    /**
     * @param view               The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        address1Field.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.isEmpty()) {
                    addressCleared = true
                }
                if (Config.getInstance().isAddressAutocompleteEnabled &&
                        (!editing || addressCleared) &&
                        NetworkStatus.isNetworkAvailable() && editable.length >= Config.getInstance().minimumAddressAutocompleteCharacters
                ) {
                    handler.removeCallbacks(autoCompleteRunnable)
                    handler.postDelayed(autoCompleteRunnable, Config.getInstance().addressAutocompleteDelayMilliseconds)
                }
            }
        })
        address2Field.setOnFocusChangeListener(focusListener)
        cityField.setOnFocusChangeListener(focusListener)
        firstNameField.setOnFocusChangeListener(focusListener)
        lastNameField.setOnFocusChangeListener(focusListener)
        postalCodeField.setOnFocusChangeListener(focusListener)
        phoneField.setOnFocusChangeListener(focusListener)

        // Done on the phone field validates but returns false, so the keyboard's default Done
        // handling still runs.
        phoneField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validate(true)
            }
            false
        }

        // The button is shown only in edit mode; its click handler below runs the delete flow.
        saveButton.visibility = if (this.editing) View.VISIBLE else View.GONE

        // Next on the city field hides the keyboard and opens the state spinner, consuming the
        // action; otherwise the default handling continues.
        cityField.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (::stateSpinner.isInitialized) {
                    ViewUtil.hideKeyboard(view)
                    stateSpinner.performClick()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }

        // Hide the keyboard when the state list is touched
        stateSpinner.spinner.setOnTouchListener { touchedView, _ ->
            ViewUtil.hideKeyboard(touchedView)
            // Returning false lets the spinner still handle the touch and open.
            false
        }

        // Without a selected region, defaultCountryCode stays null and countryCode falls back to
        // the field text.
        defaultCountryCode = null
        var countryText: String
        val region: Region? = TextUtils2.getSelectedRegion(null)
        if (region != null) {
            defaultCountryCode = region.getThreeLetterCode()
        }
        val provinces: List<RegionAddressState> = RegionAddressState.create(null).findAll<RegionAddressState>(null) as List<RegionAddressState>
        this.provinceNames = ArrayList()
        this.provinceCodes = ArrayList()
        // Provinces with empty names are skipped; a non-empty name is assumed to come with a
        // non-null code because of the !! dereference.
        for (province in provinces) {
            if (TextUtils.isEmpty(province.name)) {
                continue
            }
            provinceNames.add(province.name!!)
            provinceCodes.add(province.code!!)
        }
        // Matching is case-insensitive. The USA and UAE codes get their own labels, any code that
        // is neither Canada form falls into the US labels, and only the two Canada strings reach
        // the last branch. For example, a null code matches neither Canada string and so shows the
        // US labels.
        if (this.getString(R.string.country_usa).equals(this.defaultCountryCode, ignoreCase = true)) {
            countryText = this.getString(R.string.US)
            stateSpinner.hintTextView.text = getString(R.string.VELDEVAN_USA_STATE)
            postalCodeField.setHint(getString(R.string.VELDEVAN_CANADA_POSTAL))
        } else if (this.getString(R.string.country_uae).equals(this.defaultCountryCode, ignoreCase = true)) {
            countryText = this.getString(R.string.UAE)
            stateSpinner.hintTextView.text = getString(R.string.PROVINCE)
            postalCodeField.setHint(getString(R.string.UAE_POSTAL))
        } else if (!this.getString(R.string.canada).equals(this.defaultCountryCode, ignoreCase = true) &&
                !this.getString(R.string.canada_alternative).equals(this.defaultCountryCode, ignoreCase = true)) {
            countryText = this.getString(R.string.US)
            stateSpinner.hintTextView.text = getString(R.string.VELDEVAN_USA_STATE)
            postalCodeField.setHint(getString(R.string.VELDEVAN_CANADA_POSTAL))
        } else {
            countryText = this.getString(R.string.CANADA)
            stateSpinner.hintTextView.text = getString(R.string.VELDEVAN_CANADA_PROVINCE)
            postalCodeField.setHint(getString(R.string.VELDEVAN_CANADA_POSTAL))
        }
        stateAdapter = HintSpinnerAdapter(provinceNames.toTypedArray(), provinceCodes.toTypedArray(), "")
        stateSpinner.spinner.adapter = stateAdapter
        countryField.setText(countryText)
        // The switch starts checked when no primary address exists. In that case, with smart
        // defaults enabled, it is hidden; with them disabled it was already hidden in
        // onCreateView.
        val isPrimary: Boolean = TextUtils.isEmpty(ProfileAddress.getInstance(null).primaryAddressUid)
        smartDefaultsSwitch.isChecked = isPrimary
        if (isPrimary) {
            if (Config.getInstance().checkoutSmartDefaultsEnabled) {
                smartDefaultsSwitch.visibility = View.GONE
            }
        }
        // An address that is the current bag's shipping address cannot be deleted, and an alert is
        // shown instead; a null shipping uid never matches. Otherwise a confirmation dialog marks
        // the address removed and routes to "/close" on delete.
        saveButton.setOnClickListener {
            val order: Order = Order(null)
            val shippingAddress: OrderShippingAddress? = order.getCurrentBag().getShippingAddress()
            val selectedProfileAddressUid: String? = shippingAddress?.getProfileAddressUid()
            val profileAddress: ProfileAddress? = this.address
            if (profileAddress != null && profileAddress.uid.equals(selectedProfileAddressUid)) {
                AlertController.getInstance().showAlert(getActivity(),
                        getString(R.string.MY_CLOTHING_CANNOT_DELETE_ADDRESS_DEFAULT_BODY),
                        null)
                return@setOnClickListener
            }
            AlertController.getInstance().showDialog(getContext(),
                    getString(R.string.MY_CLOTHING_DELETE_USER_ADDRESS_TITLE),
                    getString(R.string.MY_CLOTHING_DELETE_USER_ADDRESS_MESSAGE),
                    getString(R.string.MY_CLOTHING_DELETE_PAYMENT_CARD_OPTION_DELETE_TEXT),
                    getString(R.string.CANCEL), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    run {
                        address?.setRemoved(true, CallingContext(this@AddEditAddressFragment))
                        val route = Route("/close", CallingContext(this@AddEditAddressFragment))
                        Controller.getInstance().handleRoute(route)
                    }
                }
            }, null)
        }
        // Fills the form right away for a known address; onModelUpdated fills it again when the
        // model changes.
        if (address != null) {
            populateFields()
        }
        // The listener is attached in a posted runnable, so it is set after the selections made
        // above by populateFields.
        stateSpinner.post {
            stateSpinner.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedStatePosition = position
                    stateSpinner.setSelectedItemPosition(position)
                    // A real selection clears the state error and moves focus on.
                    if (this@AddEditAddressFragment.selectedStatePosition > 0) {
                        stateSpinner.setError(null)
                        // Move focus on to the postal code field
                        if (this@AddEditAddressFragment::postalCodeField.isInitialized) {
                            postalCodeField.requestFocus()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    private fun populateFields() {
        // Does nothing in add mode, when no address is resolved.
        val currentAddress: ProfileAddress = address ?: return

        val currentCountry: String? = currentAddress.countryCode
        val currentState: String? = currentAddress.state
        val country: String
        // Maps the stored country code to a display name the same way onViewCreated maps the
        // region, with unknown codes shown as US.
        if (getString(R.string.country_usa).equals(currentCountry, ignoreCase = true)) {
            country = getString(R.string.US)
        } else if (getString(R.string.country_uae).equals(currentCountry, ignoreCase = true)) {
            country = getString(R.string.UAE)
        } else if (getString(R.string.canada).equals(currentCountry, ignoreCase = true) ||
                getString(R.string.canada_alternative).equals(currentCountry, ignoreCase = true)) {
            country = getString(R.string.CANADA)
        } else {
            country = getString(R.string.US)
        }

        countryField.setText(country)
        address1Field.setText(currentAddress.addressLine1)
        address2Field.setText(currentAddress.addressLine2)
        phoneField.setText(currentAddress.addressLine3)
        smartDefaultsSwitch.isChecked = currentAddress.isPrimaryAddress
        postalCodeField.setText(currentAddress.postalCode)

        // Selects position index + 1 for a stored state code found in provinceCodes; an unknown
        // code leaves the spinner as it is.
        provinceCodes.forEachIndexed { index, province ->
            if (province == currentState) {
                stateSpinner.setSelectedItemPosition(index + 1)
            }
        }

        firstNameField.setText(currentAddress.firstName)
        lastNameField.setText(currentAddress.lastName)
        cityField.setText(currentAddress.city)
        // Stored errors are passed as the current list, so each field with a stored error gets its
        // message and can become firstErrorView, but focus is not moved.
        showErrors(currentAddress.getErrors(), false)
    }

    override fun getPageName(): String {
        // The simple class name is used as the page name.
        return AddEditAddressFragment::class.java.simpleName
    }

    companion object {
        /**
         * Tag for Logger calls in submit.
         */
        private val TAG: String = AddEditAddressFragment::class.java.simpleName
    }
}
