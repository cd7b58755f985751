/*
 * Shows the login screen, checks the email and password, and logs in through an Authority found
 * from the fragment's route. While the screen is up, that Authority is held in a suspended Login
 * action. onViewCreated starts the suspension and attaches the view. onDestroy resumes it with the
 * login outcome. Between onStart and onStop the fragment listens to NetworkStatus, which enables
 * or disables the button and shows an offline banner, and to ModelContextStatus, which starts a
 * fresh suspension on every change.
 */
package com.veldevan.shop.ui.fragment

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import app.gateway.TextUtils2
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.Validation
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthCredentials
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.LuluEditText
import com.veldevan.shop.util.CallingContext

class LoginFragment : BaseFragment(), NetworkStatus.Listener, ModelContextStatus.ModelContextStatusListener {
    private var loginButton: Button? = null
    private lateinit var emailField: LuluEditText
    private lateinit var passwordField: LuluEditText
    /**
     * Set only in the successful login callback. onDestroy reads it to resume the authority and to
     * decide whether the legal consent screen follows.
     */
    private var loginSucceeded: Boolean = false
    /**
     * Only used inside one attemptLogin call: it holds the invalid field that should get focus and
     * is reset to null before that call continues.
     */
    private var pendingErrorView: View? = null
    /**
     * Looked up in onViewCreated and may be null. In that case attemptLogin shows a retry alert
     * instead of logging in.
     */
    private var authority: Authority? = null

    override fun getPageName(): String = TAG

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without a successful login resumes the suspended action with false. Success
        // resumes it with true.
        authority?.run {
            Logger.d(TAG, "resume authority thread")
            resumeSuspended(loginSucceeded, null)
        }
        // The terms check is only reached after a successful login.
        if (loginSucceeded && shouldShowTermsOfUse()) {
            showLegalConsentScreen()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // emailField is lateinit and assigned in onViewCreated. Reading it before the view exists
        // would throw UninitializedPropertyAccessException.
        if (this::emailField.isInitialized) {
            outState.putString(KEY_LOGIN_NAME, emailField.text.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        showMessage(R.string.please_log_in_to_your_account)
        NetworkStatus.addListener(this)
        ModelContextStatus.addListener(this)
        // The listener only reports later changes, so the button and banner are first set from the
        // current availability.
        setLoginEnabled(NetworkStatus.isNetworkAvailable())
    }

    override fun onStop() {
        super.onStop()
        NetworkStatus.removeListener(this)
        ModelContextStatus.removeListener(this)
    }

    private fun setLoginEnabled(enabled: Boolean) {
        // Before onViewCreated assigns the button, neither the banner nor the button is touched.
        if (loginButton == null) {
            return
        }
        if (enabled) {
            hideBanner()
        } else {
            showBannerResource(Banner.Style.ERROR, R.string.offline_dialog_message)
        }
        loginButton!!.isEnabled = enabled
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        banner = view.findViewById(R.id.banner)

        loginButton = view.findViewById(R.id.login_button)
        val forgotPasswordView = view.findViewById<TextView>(R.id.forgot_password_link)
        emailField = view.findViewById(R.id.login_email_field)
        passwordField = view.findViewById(R.id.login_password_field)

        // make the forgot password text underlined
        forgotPasswordView.paintFlags = forgotPasswordView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        forgotPasswordView.setOnClickListener {
            val route: Route
            // A config flag picks either the web page route, carrying the reset URL and a title,
            // or the native forgot password route.
            if (Config.getInstance().isOktaPasswordResetWebviewEnabled()) {
                route = Route("/web_page", CallingContext(this))
                route.targetUrl = Config.getInstance().getPasswordResetWebUrl()
                route.screenTitle = getString(R.string.forgot_password)
            } else {
                route = Route("/forgot_password", CallingContext(this))
            }
            Controller.getInstance().handleRoute(route)
        }

        loginButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                attemptLogin()
            }
        })

        val createAccountLink = view.findViewById<Button>(R.id.account_create_link)
        with(createAccountLink) {
            setOnClickListener {
                // Closes this screen first and then opens account creation as a modal.
                Controller.getInstance().handleRoute(Route("/close", CallingContext(this@LoginFragment)))
                val createAccountRoute = Route("/create_account", CallingContext(this@LoginFragment))
                TextUtils2.handleAsModal(createAccountRoute, createAccountRoute)
            }
        }

        passwordField.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action triggers a login, and only when both fields are non-empty.
                // Returning false leaves the action unconsumed, so its default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!android.text.TextUtils.isEmpty(emailField.text.toString()) && !android.text.TextUtils.isEmpty(passwordField.text.toString())) {
                        attemptLogin()
                    }
                }
                return false
            }
        })

        val route = route
        val email = route?.email
        // The route's authority may be null, and so may the result.
        authority = Network.getInstance().findAuthority(route?.authority)
        authority?.run {
            // A new Login action is begun only when none is pending, so an action that is already
            // suspended is kept. The new view is attached either way.
            if (getSuspendedAction() == null) {
                beginSuspension(AuthAction(AuthAction.AuthActionType.Login, CallingContext(this@LoginFragment)))
            }
            attachSuspendedView(view)
        }


        // A restored email takes precedence over the route's email. A missing route or an empty
        // route email leaves the field null.
        if (savedInstanceState != null) {
            emailField.text = savedInstanceState.getString(KEY_LOGIN_NAME, null)
        } else {
            emailField.text = (
                if (route == null || android.text.TextUtils.isEmpty(email)) null else email
            )
        }
        //Overrides create account legal copy message if Create Account Membership Legal Copy Update feature enabled
        if (Config.getInstance().isCreateAccountMembershipLegalCopyUpdateEnabled()) {
            createAccountLink.setText(R.string.legal_message)
            createAccountLink.contentDescription = createAccountLink.text
        }
        // When both flags are on, this text replaces the legal message set above.
        if (Config.getInstance().isLoyaltyProgramEnabled()) {
            createAccountLink.setText(R.string.create_account_US)
            createAccountLink.contentDescription = createAccountLink.text
            val copyTextView =
                view.findViewById<TextView>(R.id.create_account_membership_legal_copy)
            copyTextView.setText(R.string.login_membership_copy)
            copyTextView.contentDescription = copyTextView.text
        }
    }

    override fun onNetworkStatusChanged(status: NetworkStatus) {
        // Going offline disables the button and shows the error banner. Reconnecting hides the
        // banner.
        setLoginEnabled(status.isConnected)
    }

    private fun attemptLogin() {
        val email = emailField.text.toString().trim { it <= ' ' }
        val password = passwordField.text.toString()

        CallingContext(this)

        // The error map is keyed by "password" and "email". An empty map means both fields passed.
        val errors = Validation.validateLoginFields(email, password, false) as Map<String, ErrorState>
        // The password is checked before the email, so when both fail the email field is assigned
        // last and receives focus.
        run {
            val field = passwordField
            val error = errors["password"]
            if (error == null) {
                field.setError(null)
            } else {
                field.setError(error.message)
                pendingErrorView = field
            }
        }
        run {
            val field = emailField
            val error = errors["email"]
            if (error == null) {
                field.setError(null)
            } else {
                field.setError(error.message)
                pendingErrorView = field
            }
        }
        if (pendingErrorView != null) {
            pendingErrorView!!.requestFocus()
        }
        pendingErrorView = null

        if (errors.size == 0) {
            // Without an authority, no login is attempted.
            if (authority == null) {
                // FIXME - maybe require authority
                val msg = getString(R.string.internetIssue)
                val okButton = getString(R.string.retry)
                val alert = AlertController.getInstance()
                alert.showAlert(activity, msg, okButton)
                return
            }
            // The button stays disabled and the progress dialog stays up until the callback. Only
            // a failure re-enables the button.
            loginButton?.isEnabled = false
            showProgressDialog(0, true)
            // The fields are read and trimmed again here, rather than reusing the validated
            // values.
            authority!!.loginWhileSuspended(emailField.text.toString().trim { it <= ' ' },
                passwordField.text.toString(), object : Authority.LoginCallback {
                    override fun loginCallback(
                        success: Boolean,
                        error: AppError?,
                        credentials: AuthCredentials?
                    ) {
                        // The callback can arrive after the fragment is detached. In that case it
                        // returns before getString or activity are used, so nothing is tracked or
                        // dismissed.
                        if (!isAdded) {
                            return
                        }
                        AnalyticsService.getInstance().trackRoute(
                            Route("/login_attempt", CallingContext(this@LoginFragment)), true
                        )
                        dismissProgressDialog()
                        if (!success) {
                            hideKeyboard()
                            loginButton?.isEnabled = true
                            // Error code 0 while the network is unavailable is reported as
                            // offline. Any other failure shows the error's localized message, or
                            // the default text when it is null.
                            if (error != null && error.code == 0 && !NetworkStatus.isNetworkAvailable()) {
                                AlertController.getInstance().showAlert(
                                    activity, getString(R.string.offline_dialog_message),
                                    null
                                )
                            } else {
                                val defaultErrorString =
                                    getString(R.string.login_failed_try_again)
                                AlertController.getInstance().showAlert(
                                    activity,
                                    error?.localizedMessage ?: defaultErrorString,
                                    null
                                )
                            }
                        } else {
                            // Set before the close route so that onDestroy sees the success.
                            loginSucceeded = true
                            Logger.d(TAG, "successful login.")
                            with(Route("/close", CallingContext(this@LoginFragment))) {
                                Controller.getInstance().handleRoute(this)
                            }
                        }
                    }
                })
        }
    }

    private fun hideKeyboard() {
        // activity!! throws if the fragment is detached. The only caller runs after the isAdded
        // check.
        val view = activity!!.currentFocus
        view?.let {
            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onStatusChanged(status: ModelContextStatus) {
        // Unlike onViewCreated, this begins a Login action without checking for one already
        // pending.
        authority?.beginSuspension(AuthAction(AuthAction.AuthActionType.Login, CallingContext(this)))
    }

    companion object {
        private val TAG = LoginFragment::class.java.simpleName

        /**
         * Bundle key under which the typed email survives recreation.
         */
        private val KEY_LOGIN_NAME = "LOGIN_NAME"
    }
}
