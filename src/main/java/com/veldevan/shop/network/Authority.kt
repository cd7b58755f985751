/*
 * Runs authenticated network actions for one authority on a single-worker queue, and checks each
 * action for login or reauthentication before handing it to performAction. Actions enter through
 * enqueueAction. It parks them while paused or not started, fails throttled ones, delays some
 * types, and passes the rest to the one-thread executor. processAction decides whether login UI is
 * needed and blocks the worker on a lock condition until resumeSuspended signals it. Other actions
 * run on a three-thread pool keyed by payload, or are scheduled for later under their action key.
 * recordResult stores per-type results and the throttle deadlines that isThrottled reads.
 */
package com.veldevan.shop.network

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Looper
import android.view.View

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.CallResult
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.LocalDBPrefs
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.IService
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.util.CallingContext

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.Date
import java.util.Hashtable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import app.gateway.TextUtils2

/**
 * Helper Log tag.
 */
private val TAG: String = TextUtils2.getKotlinClassName(Authority::class.java)

/**
 * uid is set as route.authority on the login and reauth routes, and it is the base of every
 * credentials cache key.
 */
open class Authority(val uid: String) : IService, NetworkStatus.Listener {


	companion object {
		var debug = false
	}

	// Receives the outcome of loginWhileSuspended: whether a session was established, any error,
	// and the credentials of the concluded action.
	interface LoginCallback {
		fun loginCallback(
			sessionEstablished: Boolean,
			error: AppError?,
			creds: AuthCredentials?
		)
	}

	// The default does nothing. start, resume, network changes and data changes send their Login
	// actions here, so without an override those Login actions go nowhere.
	open fun queueAction(action: AuthAction) {

	}

	open fun requestPasswordReset(
		email: String,
		callingContext: CallingContext?,
		callback: AuthAction.Callback?
	) {

	}

	// Always asks for an alert and passes the action's own session key.
	open fun handleUnexpectedResponse(action: AuthAction, response: HttpRequest) {
		this.failWithResponse(action, response, action.sessionKey, true)
	}

	open fun failWithResponse(
		action: AuthAction,
		response: HttpRequest,
		sessionKey: String?,
		alert: Boolean
	) {
		// The error uses the given session key, falling back to the action's key when it is null;
		// this default does not read alert.
		action.failWithError(
			AppError(
				sessionKey
					?: action.sessionKey, "unexpected_response_code", response
			)
		)
	}

	open fun onRequestFailed(action: AuthAction, resp: HttpRequest, sessionKey: String?) {
		Logger.e(this, "Override me")
	}

	// These five checks all default to false, so processAction skips both the login and reauth
	// branches and goes straight to performAction.
	open fun isLoginComplete(action: AuthAction): Boolean {
		return false
	}

	open fun needsLogin(action: AuthAction): Boolean {
		return false
	}

	open fun needsReauth(action: AuthAction): Boolean {
		return false
	}

	open fun requiresLogin(action: AuthAction): Boolean {
		return false
	}

	open fun requiresReauth(action: AuthAction): Boolean {
		return false
	}

	// Takes a nullable action because onDataChanged passes currentAction. With the default of
	// true, a data change cancels every queued action and the current one.
	protected open fun isRegionDependent(action: AuthAction?): Boolean {
		return true
	}

	// If this returns false, processAction stops when the action is concluded; otherwise it clears
	// the tokens and goes on to the login checks. The default fails the action, so processAction
	// stops.
	open fun handleReauthRequired(action: AuthAction): Boolean {
		Logger.e(this, "Override me")
		action.fail()
		return false
	}

	open fun performLogin(action: AuthAction, userName: String, password: String) {
		Logger.e(this, "Override me")
		action.fail()
	}

	// Returning false makes processAction stop without performing the action.
	open fun handleInteractiveAction(action: AuthAction): Boolean {
		Logger.e(this, "Override me")
		action.fail()
		return false
	}

	// Holds the action that is waiting on login UI. resumeSuspended writes isResumed and error,
	// and the worker reads them after it wakes.
	inner class SuspendContext(val action: AuthAction) {
		var isResumed: Boolean = false
		var error: AppError? = null

	}

	// Fired by the scheduler; it forwards the action to the main executor instead of running it on
	// the scheduler thread.
	private inner class DelayedRunnable(private val key: String, val action: AuthAction) :
		Runnable {
		private var cancelled = false

		fun cancel() {
			this.cancelled = true
		}

		override fun run() {
			try {
				// Taking delayLock makes the check-and-remove below atomic with respect to
				// scheduleDelayed replacing the entry for the same key.
				delayLock.acquire()
			} catch (ex: InterruptedException) {
				Logger.e(this, ex.message)
				return
			}

			try {
				// Both checks are needed because scheduleDelayed cancels the task it replaces. For
				// example, two ShoppingBagSync actions queued 200 ms apart: the first task is
				// cancelled, and only the second reaches the executor, 500 ms after it was queued.
				if (!this.cancelled && delayTasks[this.key] != null) {
					delayTasks.remove(this.key)
					executor.execute(this.action)
				}
			} finally {
				delayLock.release()
			}
		}
	}

	// paused and started are volatile because enqueueAction reads them from any calling thread.
	@Volatile
	private var paused = false
	// Earliest time for the automatic Login on resume. Each automatic Login pushes it 300000 ms (5
	// minutes) ahead.
	private var nextLoginTime: Long = 0
	// Keeps network-triggered logins at least 60000 ms apart.
	private var lastNetworkLoginTime: Long = 0

	// The action processAction is working on. recordResult clears it only when the recorded action
	// is this same one.
	@Volatile
	private var currentAction: AuthAction? = null
	// Non-null only while an action is waiting on login; loginWhileSuspended needs it to find the
	// action to log in with.
	private var suspendContext: SuspendContext? = null
	// Held weakly. If the view is collected while a suspension is still open, the next
	// enqueueAction on the main thread force-resumes it.
	private var suspendedView: WeakReference<View>? = null

	@Volatile
	private var started = false


	// Keyed by uid, or by uid plus region when user scoped; entries are created under
	// credentialsLock.
	@Volatile
	private var credentialsCache: HashMap<String, AuthCredentials> = HashMap()
	private val credentialsLock = Semaphore(1, true)
	private val pendingLock = Semaphore(1, true)
	private val pendingActions = ArrayList<AuthAction>()
	private val cachedData = HashMap<String, ByteArray>()
	// Maps an action key to the time before which isThrottled refuses that key.
	private val throttleTimes = Collections.synchronizedMap(HashMap<String, Date>())
	private val delayLock = Semaphore(1, true)
	// Holds at most one pending delayed task per action key.
	private val delayTasks = Hashtable<String, DelayedRunnable>()
	private val actionQueue = LinkedBlockingQueue<Runnable>()
	// One worker with an unbounded queue, so actions run one at a time in arrival order.
	// actionQueue is exposed so that getQueuedActionTypes and cancelActions can inspect the
	// waiting actions.
	private val executor =
		ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, actionQueue, Executors.defaultThreadFactory())
	private val scheduler = ScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory())

	private val offQueueLock = Semaphore(1, true)
	// Holds one off-queue action per payload; a new submission cancels and replaces the old one.
	private val offQueueActions = HashMap<String, AuthAction>()
	private val offQueueExecutor: Executor = Executors.newFixedThreadPool(3)

	private val suspendLock: Lock = ReentrantLock()
	private val suspendCondition: Condition = suspendLock.newCondition()
	// The flag, rather than the condition alone, lets a signal sent before await still release the
	// waiter, and it guards against spurious wakeups.
	private var suspendSignalled = false


	// Action type, then action key, then the last recorded result.
	private val callResults =
		HashMap<AuthAction.AuthActionType, HashMap<String, CallResult>>()

	// Resets the flag before presenting the route, so a resume left over from an earlier
	// suspension cannot release this wait.
	private fun suspendAndPresentRoute(action: AuthAction, route: Route) {
		this.suspendContext = SuspendContext(action)
		this.suspendLock.withLock { this.suspendSignalled = false }

		route.authority = this.uid
		route.dataObject = action.dataObject

		// Presents the route on the main thread and reports whether it was shown.
		var routed = false
		// runBlocking holds the calling thread until the router answers on the main thread, so
		// routed is set before it is read.
		runBlocking {
			withContext(Dispatchers.Main.immediate) {
				routed = RouterService.getInstance()
					.requestMode(route, RouterService.Mode.LOGIN)
			}
		}
		// If the router refuses the route, nothing would ever resume the wait, so the action fails
		// at once.
		if (!routed) {
			this.suspendContext = null
			action.fail()
			return
		}

		Logger.d(this, "Suspended: $this")
		// If the wait is interrupted, it ends with isResumed still at whatever resumeSuspended
		// last set, which is false when it never ran.
		this.suspendLock.withLock {
			try {
				while (!this.suspendSignalled) {
					this.suspendCondition.await()
				}
			} catch (er: InterruptedException) {
				Logger.e(this, "Suspension failed", er)
			}
		}
		Logger.d(this, "Resumed: $this")
	}

	// Copies and clears the list under the permit, then enqueues outside it. enqueueAction takes
	// pendingLock again when paused, and a one-permit semaphore is not reentrant.
	private fun enqueuePendingActions() {
		var actions: ArrayList<AuthAction>? = null
		pendingLock.runWithPermit {
			actions = ArrayList(this.pendingActions)
			this.pendingActions.clear()
		}

		actions?.forEach() { action ->
			this.enqueueAction(action, true)
		}
	}

	// Returns the live map, not a copy.
	fun getCallResults(): Map<AuthAction.AuthActionType, Map<String, CallResult>> {
		return this.callResults
	}


	// Reports the action as concluded, with success meaning it was not cancelled. It then
	// unregisters the action only if the map still holds this same instance, so a newer action for
	// the same payload stays registered.
	private fun runOffQueueAction(
		id: String,
		callback: AuthAction.Callback,
		action: AuthAction,
		authority: Authority
	) {
		val threadId = Thread.currentThread().name
		val profiler = ProfilerService.instance

		synchronized(profiler) {
		}

		callback.onConcluded(action, !action.isCancelled, null)

		try {
			offQueueLock.acquire()
			if (action == offQueueActions[action.payload]) {
				offQueueActions.remove(action.payload)
			}
			this.offQueueLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(TAG, ex.message)
		}
		synchronized(ProfilerService.instance) {
		}
	}

	// Collects the types from the executor queue (unconcluded only), the pending list, delayed
	// tasks, off-queue actions, and the current action unless it is concluded or cancelled. The
	// set drops duplicates.
	fun getQueuedActionTypes(): Set<AuthAction.AuthActionType> {
		val actions: MutableList<Any> = ArrayList()
		actions.addAll(this.actionQueue.toTypedArray())

		val actionTypes = ArrayList<AuthAction.AuthActionType>()

		actions.filterIsInstance<AuthAction>().filter { !it.isConcluded }
			.forEach { action -> actionTypes.add(action.type) }

		return actionTypes.toMutableSet().apply {
			this@Authority.pendingLock.runWithPermit {
				pendingActions.forEach { action -> this.add(action.type) }
			}

			this@Authority.delayLock.runWithPermit {
				delayTasks.values.forEach { action -> this.add(action.action.type) }
			}
			this@Authority.offQueueLock.runWithPermit {
				offQueueActions.values.forEach { action -> this.add(action.type) }
			}

			this@Authority.currentAction?.also { action ->
				if (!action.isConcluded && !action.isCancelled) this.add(action.type)
			}
		}
	}

	open fun onStartup() {
		Logger.e(TAG, "Override Me")
	}

	// Silent actions and actions that cannot be throttled are never refused. For example, a
	// success recorded with a throttle of 30000 ms at time t refuses the same key until t+30000.
	fun isThrottled(action: AuthAction): Boolean {
		if (action.isSilent || !action.canBeThrottled) {
			return false
		}

		val key: String = this.getActionKey(action)
		val throttleTime = this.throttleTimes[key]

		return throttleTime != null && throttleTime.time > Date().time
	}

	// True only when this exact instance is the one registered off the queue for its payload.
	// Actions on the main queue do not count, and an interrupt yields false.
	fun isActionRunning(action: AuthAction): Boolean {
		var ret = false

		try {
			offQueueLock.acquire()
			ret = (action == this.offQueueActions[action.payload])
			offQueueLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(this@Authority, ex.message, ex)
		}

		return ret
	}

	// Null when nothing has been recorded for this type or key.
	fun getCallResult(action: AuthAction): CallResult? {
		val results: Map<String, CallResult>? = this.callResults[action.type]
		return results?.get(this.getActionKey(action))
	}

	// With cancelOthers, all throttles are cleared and the action goes to queueAction. Otherwise
	// every queued and off-queue action that requires login is cancelled, except a Logout. Both
	// paths then update the model's login state.
	fun resetAuthentication(action: AuthAction, cancelOthers: Boolean, setDirty: Boolean) {
		if (cancelOthers) {
			this.throttleTimes.clear()
			this.queueAction(action)
		} else {
			this.cancelActions { a: AuthAction ->
				a.type != AuthAction.AuthActionType.Logout && this.requiresLogin(
					a
				)
			}
		}

		Model.getInstance3().updateLoginState(cancelOthers, setDirty)
	}

	// Stores the outcome in the context before signalling, so the woken worker reads it. Setting
	// the flag under the lock releases a waiter even if it has not reached await yet.
	fun resumeSuspended(isSuccess: Boolean, error: AppError?) {
		val router = RouterService.getInstance()
		router.exitMode(RouterService.Mode.LOGIN)

		val context = this.suspendContext
		if (context != null) {
			context.isResumed = isSuccess
			context.error = error
		}

		this.suspendLock.withLock {
			this.suspendedView = null
			this.suspendSignalled = true
			this.suspendCondition.signalAll()
		}
	}

	// A weak link to the UI tied to the current suspension; see enqueueAction.
	fun attachSuspendedView(view: View) {
		this.suspendLock.withLock {
			this.suspendedView = WeakReference(view)
		}
	}

	// Only valid while an action is suspended. The new action copies the suspended one and
	// forwards its conclusion to callback.
	fun loginWhileSuspended(username: String, password: String, callback: LoginCallback) {
		val action = this.getSuspendedAction()
		if (action == null) {
			callback.loginCallback(
				false,
				AppError(
					"loginWhileSuspended should only be called while the authority is suspended",
					"illegal_function_call"
				),
				null
			)
			return
		}

		this.throttleTimes.clear()

		val newAction = AuthAction(action, object : AuthAction.Callback {
			override fun onConcluded(a: AuthAction, success: Boolean, error: AppError?) {
				callback.loginCallback(success, error, a.credentials)
			}
		})

		// On the main thread, performLogin is moved to a new thread; any other caller runs it
		// inline.
		if (Thread.currentThread() == Looper.getMainLooper().thread) {
			Thread { this@Authority.performLogin(newAction, username, password) }.start()
		} else {
			this.performLogin(newAction, username, password)
		}
	}

	// Saves the cleared session, cancels other login-requiring actions without clearing throttles,
	// then succeeds.
	open fun finishLogout(action: AuthAction) {
		val creds = action.credentials
		creds.clearSession()
		creds.saveToKeyStore()
		this.resetAuthentication(action, false, true)
		action.succeed()
	}

	protected fun clearThrottles() {
		this.throttleTimes.clear()
	}

	// The id passed to the worker is the submitting thread's name.
	fun submitOffQueue(action: AuthAction, callback: AuthAction.Callback) {
		try {
			this.offQueueLock.acquire()
			val existing = this.offQueueActions[action.payload]
			if (existing != null) {
				existing.cancel()
				this.offQueueActions.remove(action.payload)
			}
			this.offQueueActions[action.payload] = action

			val id = Thread.currentThread().name

			this.offQueueExecutor.execute { runOffQueueAction(id, callback, action, this) }
			this.offQueueLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(this, ex.message)
		}
	}

	// Runs on the worker for each dequeued action. It goes in this order: cancel any off-queue
	// twin, apply the cancel and concluded checks, throttling, the interactive branch, then login
	// or reauth, and finally performAction.
	fun processAction(action: AuthAction) {
		// Cancel any off-queue run of the same action
		try {
			offQueueLock.acquire()
			val queueTask = this.offQueueActions[action.payload]
			queueTask?.cancel()
			this.offQueueLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(this, ex.message)
		}

		synchronized(ProfilerService.instance) {
		}

		if (action.isCancelled) {
			action.fail()
		}

		// Stops here for any action already concluded before its turn on the worker.
		if (action.isConcluded) {
			return
		}

		// Set before the throttle check, so a Logout or data change arriving now can cancel it.
		this.currentAction = action

		if (this.isThrottled(action)) {
			Logger.d(this, "Throttled: $action")
			action.fail()
			return
		}

		val shouldLogin = this.requiresLogin(action)

		// Interactive handling applies when the action needs login and either does not require it
		// or login is already complete. A Logout skips it and is performed directly.
		if (this.needsLogin(action) && (!shouldLogin || this.isLoginComplete(action))) {
			if (action.type == AuthAction.AuthActionType.Logout) {
				this.performAction(action)
				return
			}

			if (!this.handleInteractiveAction(action)) {
				return
			}
		}

		if (shouldLogin) {
			val needsReauth = this.needsReauth(action)
			if (needsReauth && !this.handleReauthRequired(action)) {
				if (action.isConcluded) {
					return
				}
				// If the reauth handler declined without concluding the action, the tokens are
				// cleared and processing continues to the login checks.
				action.credentials.clearTokens()
			}

			if (!this.isLoginComplete(action)) {
				var loggedIn = true
				if (!this.isLoginComplete(action)) {
					val context: CallingContext = action.callingContext

					// Login needs an enabled calling context with an activity to present UI,
					// unless DebugService.autoLogin.isEnabled() is set.
					if ((!context.isEnabled || context.activity == null) && !DebugService.autoLogin.isEnabled()) {
						Logger.w(this, "Cannot present UI, so can't login: " + action)
						action.fail()
						loggedIn = false
					} else if (DebugService.autoLogin.isEnabled()) {
						this.suspendContext = SuspendContext(action)
						this.loginWhileSuspended(
							DebugService.autoLogin.usernameOrEmpty(),
							DebugService.autoLogin.passwordOrEmpty(),
							object :
								LoginCallback {
								override fun loginCallback(
									sessionEstablished: Boolean,
									error: AppError?,
									creds: AuthCredentials?
								) {
									if (!sessionEstablished) {
										action.conclude(
											false,
											error,
											null
										)
									}
								}
							})
						this.suspendContext = null
						loggedIn = !action.isConcluded
					} else {
						// The worker blocks here until resumeSuspended. A successful resume stamps
						// lastLoginTime, which the reauth branch measures from.
						val route = Route("/login", action.callingContext)
						route.authority = this.uid
						route.presentationStyle = Route.PresentationStyle.MODAL
						this.suspendAndPresentRoute(action, route)
						val suspended = this.suspendContext
						val resumed = suspended != null && suspended.isResumed
						if (!resumed && !action.isConcluded) {
							action.conclude(
								false,
								suspended?.error, null
							)
						}
						this.suspendContext = null
						if (resumed) {
							action.credentials.lastLoginTime = Date()
						}
						loggedIn = resumed
					}
				}

				if (!loggedIn) {
					return
				}
			} else if (this.requiresReauth(action)) {
				var reauthenticated = false
				if (isLoginComplete(action)) {
					if (action.callingContext.activity == null && !DebugService.autoLogin.isEnabled()) {
						Logger.w(this, "Cannot present UI, so can't reauth: " + action)
						action.fail()
					} else {
						reauthenticated = true
						val lastLogin = action.credentials.lastLoginTime
						val nextLogin =
							Config.instance.reauthDelayMilliseconds + lastLogin.time
						// With a delay of 600000 ms and a last login at time t, an action before
						// t+600000 proceeds without a prompt; a prompt is also skipped when
						// autoLogin is enabled.
						if (Date(nextLogin).time <= Date().time && !DebugService.autoLogin.isEnabled()) {
							val route =
								Route("/reauth", action.callingContext)
							route.authority = this.uid
							route.presentationStyle = Route.PresentationStyle.MODAL

							val resources = Controller.getInstance().resources

							route.setScreenTitle(resources.getString(R.string.reauth))
							route.fallbackAlertMessage =
								resources.getString(R.string.reauth_message)
							route.fallbackAlertConfirmationTitle =
								resources.getString(R.string.reauth_confirmation)

							this.suspendAndPresentRoute(action, route)
							val suspended = this.suspendContext
							reauthenticated = suspended != null && suspended.isResumed
							if (!reauthenticated && !action.isConcluded) {
								action.conclude(
									false,
									suspended?.error
									,null
								)
							}

							this.suspendContext = null
						}
					}
				}

				if (!reauthenticated) {
					return
				}
			}
		}
		Logger.v(this, "Perform action: $action")
		this.performAction(action)
		Logger.v(this, "Action finished: $action")
	}

	// The default fails every action that gets this far.
	open fun performAction(action: AuthAction) {
		action.fail()
	}

	// Off the main thread, the call reposts itself to the UI thread through the root activity, and
	// returns without scheduling when there is none.
	fun scheduleDelayed(delay: Long, action: AuthAction) {
		if (Thread.currentThread() != Looper.getMainLooper().thread) {
			val controller = Controller.getInstance()

			val activity: Activity? = controller.getRootActivity()
			if (activity != null) {
				activity.runOnUiThread { scheduleDelayed(delay, action) }
			}
			return
		}

		try {
			delayLock.acquire()
			// Keys default to the action type, so a newer delayed action of the same type replaces
			// the older one.
			val key = getActionKey(action)
			val existing = delayTasks[key]
			if (existing != null) {
				existing.cancel()
				this.delayTasks.remove(key)
			}

			val task = DelayedRunnable(key, action)
			this.delayTasks[key] = task
			this.scheduler.schedule(task, delay, TimeUnit.MILLISECONDS)
			this.delayLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(this, ex.message)
		}
	}

	// Same wait as suspendAndPresentRoute, but it presents nothing; the caller shows the UI. It
	// returns the context as it stands after the wait.
	fun awaitSuspension(action: AuthAction): SuspendContext? {
		this.suspendContext = SuspendContext(action)
		this.suspendLock.withLock { this.suspendSignalled = false }

		Logger.d(TAG, "Suspended: $this")

		this.suspendLock.withLock {
			try {
				while (!this.suspendSignalled) {
					this.suspendCondition.await()
				}
			} catch (er: InterruptedException) {
				Logger.e(this, "Suspension failed", er)
			}
		}

		Logger.d(TAG, "Resumed: $this")
		return this.suspendContext
	}

	// A null or empty base makes buildApiUrl return null.
	open fun getBaseUrl(): String? {
		return null
	}

	/**
	 * Sends the user's sign-in token, when one is held, as a bearer authorization.
	 */
	open fun applyAuthenticationHeaders(request: HttpRequest, action: AuthAction) {
		val oktaJwt = action.credentials.oktaJwt
		if (oktaJwt != null) {
			request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, oktaJwt)
		}
	}

	/**
	 * Puts the action back on the queue, so the login steps of processAction run before it again.
	 */
	fun requeueForLogin(action: AuthAction) {
		this.enqueueAction(action, false)
	}

	// One key serves throttling, delayed-task replacement, and call results.
	open fun getActionKey(action: AuthAction): String {
		return action.type.toString()
	}

	fun getErrorMessage(action: AuthAction): String {
		val resources = Controller.getInstance().resources

		// Several checkout types share one message, and any unlisted type gets the default.
		return when (action.type) {
			AuthAction.AuthActionType.AndroidPayCheckoutSync -> resources.getString(R.string.error_google_pay)
			AuthAction.AuthActionType.BopisInventory -> resources.getString(R.string.bopis_inventory_failure)
			AuthAction.AuthActionType.BopisPendingOrders -> resources.getString(R.string.bopis_pending_order_failure)
			AuthAction.AuthActionType.ChangePassword -> resources.getString(R.string.error_change_password)
			AuthAction.AuthActionType.CreateAccount -> resources.getString(R.string.error_create_account)
			AuthAction.AuthActionType.DbUpdate -> resources.getString(R.string.error_database_update)
			AuthAction.AuthActionType.ForgotPassword -> resources.getString(R.string.error_forgot_password)
			AuthAction.AuthActionType.HubFeed -> resources.getString(R.string.error_hub_feed)
			AuthAction.AuthActionType.Login -> resources.getString(R.string.error_login)
			AuthAction.AuthActionType.Logout -> resources.getString(R.string.error_logout)
			AuthAction.AuthActionType.OrderDetails -> resources.getString(R.string.error_order_detail)
			AuthAction.AuthActionType.OrderHistorySync -> resources.getString(R.string.error_order_history)
			AuthAction.AuthActionType.PayPalInitiate -> resources.getString(R.string.error_paypal)
			AuthAction.AuthActionType.ProductReviews -> resources.getString(R.string.error_product_reviews)
			AuthAction.AuthActionType.ProductSkuFavoriteSync -> resources.getString(R.string.error_favourite)
			AuthAction.AuthActionType.ProductSkuOnlineInventory,
			AuthAction.AuthActionType.ShipInventory -> resources.getString(R.string.error_online_inventory)
			AuthAction.AuthActionType.ProfileAddressSync -> resources.getString(R.string.error_profile_address)
			AuthAction.AuthActionType.ProfileGiftCardSync -> resources.getString(R.string.error_profile_gift_card)
			AuthAction.AuthActionType.ProfileInfoSync -> resources.getString(R.string.error_profile_info)
			AuthAction.AuthActionType.ProfilePaymentMethodSync -> resources.getString(R.string.error_profile_payment)
			AuthAction.AuthActionType.BraintreeAddNonce,
			AuthAction.AuthActionType.BraintreeClientId,
			AuthAction.AuthActionType.ShoppingBagCheckoutFinalize,
			AuthAction.AuthActionType.ShoppingBagPaymentMethodSync,
			AuthAction.AuthActionType.ShoppingBagPaymentToken,
			AuthAction.AuthActionType.ShoppingBagShippingAddressSync,
			AuthAction.AuthActionType.ShoppingBagShippingMethodSync -> resources.getString(R.string.error_checkout)
			AuthAction.AuthActionType.GetCart,
			AuthAction.AuthActionType.ShoppingBagSync -> resources.getString(R.string.error_shopping_bag)
			AuthAction.AuthActionType.StoreInventory -> resources.getString(R.string.error_store_inventory)
			AuthAction.AuthActionType.WalletOrderSubmit -> resources.getString(R.string.error_wallet_submit)
			AuthAction.AuthActionType.WalletOrderUpdate -> resources.getString(R.string.error_wallet_update)
			else -> resources.getString(R.string.error_default)
		}
	}

	open fun addHeaders(req: HttpRequest, action: AuthAction) {
		req.setHeader("User-Agent", userAgent)
	}

	// 0 means a success never throttles the action.
	open fun getThrottleMillis(action: AuthAction): Long {
		return 0L
	}

	fun recordResult(
		action: AuthAction,
		success: Boolean,
		error: AppError?,
		message: String?
	) {
		// Only the matching action clears currentAction, so an older action finishing late does
		// not clear a newer one.
		val isCurrent = action == this.currentAction
		if (isCurrent) {
			this.currentAction = null
		}

		if (success) {
			// For example, with 60000 here and a success at time now, throttleTimes[key] becomes
			// now+60000.
			val throttleTime = if (DebugService.autoLogin.isEnabled()) 0L else this.getThrottleMillis(action)
			if (throttleTime > 0L) {
				val key: String = this.getActionKey(action)
				val nextDate: Date = Date()
				nextDate.time = nextDate.time + throttleTime

				this.throttleTimes[key] = nextDate
			}
		}

		if (null == this.callResults[action.type]) {
			this.callResults[action.type] = HashMap()
		}
		val actionResults: HashMap<String, CallResult>? =
			this.callResults[action.type]
		// The message defaults to "succeeded" even when success is false.
		val callResult = CallResult(error, message ?: "succeeded")

		if (actionResults != null) {
			actionResults[this.getActionKey(action)] = callResult
			this.callResults[action.type] = actionResults
		}

		if (success) {
			// The last success date is saved only when the action's data object reaches a local
			// database.
			val ctx = action.dataObject.context
			val db = ctx?.localDB
			val prefs: LocalDBPrefs? = db?.prefs

			prefs?.setLastSuccessDate(Date(), action)
		}
	}

	open fun shouldIgnore(action: AuthAction): Boolean {
		return false
	}

	// Joins with one slash: base b and path p give b/p. A malformed result is logged and yields
	// null.
	open fun buildApiUrl(relativePath: String): URL? {
		val baseUrl = this.getBaseUrl()
		if (baseUrl == null || baseUrl.isEmpty()) {
			Logger.e(this, "Missing API path for $uid")
			return null
		}

		var url: URL? = null
		try {
			url = URL("$baseUrl/$relativePath")
		} catch (ex: MalformedURLException) {
			Logger.e(this, "", ex)
		}
		return url
	}

	// Rebuilt on every read from the device, the OS codename and SDK level, the stored device id,
	// and the app and region database paths, using "0" when a path is absent.
	val userAgent: String
		get() {
			val database = Model.getInstance3()

			val appMajor = database.getAppDbPath() ?: "0"
			val regMajor = database.getRegionDbPath() ?: "0"

			var userAgentString = "storefront/3.2.25.596 (device/" + Build.DEVICE

			userAgentString += "; os/android " + Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT;

			val deviceId: String? = Prefs.getInstance().deviceId
			userAgentString += "; device_id/$deviceId; scale/0" + "; app_db_version/$appMajor" + "; region_db_version/$regMajor)"

			return userAgentString
		}


	// When true, credentials are kept per region.
	open fun isUserScoped(): Boolean {
		return false
	}

	// For example, uid a with scoping on and a null region gives the key a:::[null]. The lookup is
	// repeated under the lock so only one caller loads a key from the key store; on interrupt, a
	// fresh uncached AuthCredentials("") is returned.
	fun getCredentialsFor(regionId: String?): AuthCredentials {
		var key = this.uid
		if (this.isUserScoped()) {
			key += ":::" + (regionId ?: "[null]")
		}

		var creds = this.credentialsCache[key]
		if (creds == null) {
			try {
				this.credentialsLock.acquire()
				creds = this.credentialsCache[key]
				if (creds == null) {
					creds = AuthCredentials(key)
					creds.loadFromKeyStore()
					this.credentialsCache[key] = creds
				}
				this.credentialsLock.release()
			} catch (ex: InterruptedException) {
				Logger.e(this, ex.message)
			}
		}

		return creds ?: AuthCredentials("")
	}

	fun getCredentials(action: AuthAction): AuthCredentials {
		val regionId = action.dataObject.context?.regionUid
		return this.getCredentialsFor(regionId)
	}

	// With autoLogin enabled, every action fails here. Types ProductSkuFavoriteSync and
	// ShoppingBagSync without a listener wait 500 ms, and newer ones replace older ones.
	fun enqueueAction(action: AuthAction?, fromPending: Boolean) {
		if (action == null) {
			return
		}

		if (DebugService.autoLogin.isEnabled()) {
			action.fail()
			return
		}

		// Actions arriving before start or while paused are parked and replayed by
		// enqueuePendingActions on start or resume.
		if (paused || !started) {
			pendingLock.runWithPermit {
				pendingActions.add(action)
			}
			return
		}

		if (this.isThrottled(action)) {
			Logger.d(this, "Throttled: " + action)
			action.fail()
			return
		}

		// A Logout cancels every queued, off-queue and current action that requires login, apart
		// from other Logouts.
		if (action.type == AuthAction.AuthActionType.Logout) {
			this.cancelActions { a: AuthAction ->
				a.type != AuthAction.AuthActionType.Logout && this.requiresLogin(
					a
				)
			}
			val current = this.currentAction
			if (current != null && this.requiresLogin(current)) {
				current.cancel()
			}
		}

		val delay: Long

		if (!DebugService.autoLogin.isEnabled()) {
			delay = when (action.type) {
				AuthAction.AuthActionType.ProductSkuFavoriteSync,
				AuthAction.AuthActionType.ShoppingBagSync -> 500L
				else -> 0L
			}
		} else {
			delay = 0L
		}

		if (delay > 0L && action.listener == null) {
			Logger.d(this, "Delayed: " + action)
			this.scheduleDelayed(delay, action)
			return
		}

		Logger.d(this, "Queued: " + action)


		if (Thread.currentThread() == Looper.getMainLooper().thread) {
			this.suspendLock.withLock {
				if (this.suspendedView != null && this.suspendedView?.get() == null) {
					// The view tied to the suspension is gone but the suspension was never resumed.
					Logger.e(this, "Force resuming the suspension semaphore.")
					this.resumeSuspended(false, null)
				}

			}
		}
		this.executor.execute(action)
	}

	// Marks matching actions as cancelled but leaves them in place, and does not touch pending or
	// delayed ones; processAction fails them when they reach the worker.
	fun cancelActions(shouldBeCancelled: (AuthAction) -> Boolean) {
		this.actionQueue.filterIsInstance<AuthAction>().filter { action ->
			shouldBeCancelled(action)
		}.forEach() { action ->
			action.cancel()
		}

		try {
			this.offQueueLock.acquire()
			offQueueActions.values.filter { action -> shouldBeCancelled(action) }.forEach { action -> action.cancel() }
			this.offQueueLock.release()
		} catch (ex: InterruptedException) {
			Logger.e(this, ex.message)
		}
	}

	// Logs in at start only when a region database exists, and schedules the next automatic Login
	// 300000 ms later.
	override fun start() {
		this.started = true
		this.enqueuePendingActions()

		if (Model.getInstance3().hasRegionDb()) {
			// queue an initial authentication request
			this.queueAction(AuthAction(AuthAction.AuthActionType.Login, null, null, null))
			this.nextLoginTime = Date().time + 5L * 60L * 1000L
		}

		NetworkStatus.addListener(this)
	}

	// Only new actions are parked; actions already in the executor still run.
	override fun pause() {
		this.paused = true
	}

	override fun release() {
	}

	override fun resume() {
		doAfterRelease()
	}


	// Replays parked actions, then queues a Login when nextLoginTime has passed. It also queues a
	// Login when the executor queue is empty or the time has still passed.
	private fun doAfterRelease() {
		this.paused = false

		this.enqueuePendingActions()

		if (nextLoginTime < Date().time) {
			this.queueAction(AuthAction(AuthAction.AuthActionType.Login, null, null, null))
			this.nextLoginTime = Date().time + 5L * 60L * 1000L
		}

		if (this.actionQueue.size == 0 ||  nextLoginTime < Date().time) {
			this.queueAction(AuthAction(AuthAction.AuthActionType.Login, null, null, null))
		}
	}

	// Cancels everything queued, off-queue and current, and drops cached data.
	override fun detach() {
		this.cancelActions { a: AuthAction -> true }
		this.currentAction?.cancel()
		this.cachedData.clear()
	}

	override fun initialize(context: Context) {
	}

	// For example, a connection at 100000 after a login at 50000 is skipped, because 50000+60000
	// is later than 100000.
	override fun onNetworkStatusChanged(status: NetworkStatus) {
		if (status.isConnected()) {
			val now = Date().time

			if (lastNetworkLoginTime + 60_000L > now) {
				// Too soon.
				return
			}

			this.lastNetworkLoginTime = now
			this.queueAction(AuthAction(AuthAction.AuthActionType.Login, null, null, null))
		}
	}

	// Sets the suspended action without waiting, so loginWhileSuspended can run against it.
	fun beginSuspension(
		info: AuthAction
	) {
		this.suspendContext = SuspendContext(info)
	}
	fun getSuspendedAction(): AuthAction? {
		val context = this.suspendContext
		return context?.action
	}

	override fun onDataChanged(
		success: Boolean,
		contextBearer: DataObject
	) {
		// Cancel all queued actions that depend on the region.
		this.cancelActions() { a: AuthAction ->
			this.isRegionDependent(a)
		}

		if (this.isRegionDependent(this.currentAction)) {
			this.currentAction?.cancel()
		}

		// After a successful change, a Login is queued and the next automatic login moves 300000
		// ms ahead.
		if (success) {
			this.queueAction(AuthAction(AuthAction.AuthActionType.Login))
			this.nextLoginTime = Date().time + 5L * 60L * 1000L
		}
	}
}
