/*
 * Wraps the Google Pay wallet API for checkout. checkReadyToPay asks the platform whether the
 * selected region's card networks are usable and stores the answer in a static flag, which
 * isAndroidPayAvailable combines with region and config checks. requestPaymentData stores the
 * caller's completion listener, validates the order and launches the payment sheet.
 * onPaymentDataReceived takes the returned PaymentData and submits its token to the server, and
 * the stored listener is then called once and cleared. updateOrderThenPay first adds a product to
 * the bag on the server, then runs the same flow.
 */
package com.veldevan.shop.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardInfo;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.action.WalletOrderSubmitAction;
import com.veldevan.shop.network.atgapi.action.WalletOrderUpdateAction;
import com.veldevan.shop.ui.activity.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service that handles getting information from the Android Pay API
 */
public class GooglePayService implements IService, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Called after an asynchronous readiness check finishes, whatever its outcome; read the result
	 * through isAndroidPayAvailable afterwards.
	 */
	public interface IsReadyToPayListener {

		void onComplete();
	}

	/**
	 * Receives the final outcome of a payment attempt; the order is null when the attempt fails
	 * validation through finishPayment.
	 */
	public interface PaymentCompletionListener {

		void onCompleted(boolean success, @Nullable AppError error, @Nullable Order order);
	}

	// Static initialization
	private static final String TAG = GooglePayService.class.getSimpleName();

	/**
	 * Maps the card type text used by the app's model to the wallet API's card network constants,
	 * for example the Visa type's text to CARD_NETWORK_VISA; the map is public and can be changed
	 * by callers.
	 */
	public static Map<String, Integer> cardNetworkCodes = new HashMap<String, Integer>() {
		{
			put(CreditCardType.VISA.getText(), WalletConstants.CARD_NETWORK_VISA);
			put(CreditCardType.MASTER_CARD.getText(), WalletConstants.CARD_NETWORK_MASTERCARD);
			put(CreditCardType.AMERICAN_EXPRESS.getText(), WalletConstants.CARD_NETWORK_AMEX);
			put(CreditCardType.DISCOVER.getText(), WalletConstants.CARD_NETWORK_DISCOVER);
		}
	};

	/**
	 * Shared by all instances and false until checkReadyToPay gets a true result, so
	 * isAndroidPayAvailable reports false before that check completes; onConnectionFailed and
	 * failed checks reset it.
	 */
	private static boolean payReady;

	// Singleton implementation
	private static GooglePayService instance;

	/**
	 * Set by requestPaymentData and consumed by finishPayment or notifyCompletion, which call it
	 * once and then clear it; a second requestPaymentData before the first finishes replaces the
	 * earlier listener, which then never hears back.
	 */
	private PaymentCompletionListener completionListener;

	/**
	 * Numeric codes carried into AppError: the 1xx range for request validation, 200 for success
	 * and the 3xx range for platform support problems.
	 */
	private enum PaymentProviderErrorCode {
		unknownError(0),
		invalidOrder(100),
		invalidCommerceCount(101),
		invalidPricingInfo(102),
		invalidShippingMethod(103),
		invalidShippingAddress(104),
		invalidCurrencyCode(105),
		invalidBillingAddress(106),
		invalidDisplayController(107),
		invalidCountryCode(108),
		invalidRequest(109),
		invalidContactEmail(110),
		invalidContactPhone(111),
		invalidPickupStore(112),
		success(200),
		paymentMethodNotSupported(300),
		paymentMethodNotSetup(301),
		paymentNetworksNotSupported(302),
		paymentSheetInUse(303);

		private int mCode;

		PaymentProviderErrorCode(int code) {
			this.mCode = code;
		}
	}

	/**
	 * Builds an AppError under a fixed domain string with the enum's numeric code, so for example
	 * invalidPickupStore yields code 112.
	 */
	@NonNull
	private AppError createError(@Nullable PaymentProviderErrorCode code,
								 @Nullable String domain,
								 @NonNull String description) {
		return new AppError("com.veldevan:PaymentProviderError", code.mCode, description);
	}

	/**
	 * Returns the instance stored by createInstance; before that, each call logs and returns a new
	 * unstored object, so a listener set on one of them is not seen through later calls.
	 */
	@NonNull
	public static GooglePayService getInstance() {
		GooglePayService service = instance;
		if (service == null) {
			Logger.e(TAG, "Tried to getInstance() prior to initiate");
			service = new GooglePayService();
		}

		return service;
	}

	/**
	 * Validation failures come here with a null order; clearing the listener makes any later
	 * finish call a no-op.
	 */
	private void finishPayment(boolean success, @Nullable AppError error) {
		if (completionListener != null) {
			completionListener.onCompleted(success, error, null);
			completionListener = null;
		}
	}

	@NonNull
	static GooglePayService createInstance() {
		instance = new GooglePayService();
		return instance;
	}

	/**
	 * Chooses the production wallet environment only when the configuration key equals "prod"; any
	 * other value, including null, selects the test environment.
	 */
	public PaymentsClient createPaymentsClient(@NonNull Activity activity) {
		Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
			                                     .setEnvironment("prod".equals(Config.getInstance().getDefaultedConfigurationKey()) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST)
			                                     .build();

		return Wallet.getPaymentsClient(activity, walletOptions);
	}

	/**
	 * RESULT_OK shows nothing, 406 gets its own message and any other code gets the generic wallet
	 * message; a null context returns without an alert.
	 */
	public void showPaymentError(int statusCode, @Nullable Context context) {
		if (context == null) {
			return;
		}
		switch (statusCode) {
			case Activity.RESULT_OK:
				break;
			case 406:
				AlertController.getInstance().showAlert(context, Controller.getInstance().getString(R.string.alert_google_pay_error_message), null);
				break;
			default:
				AlertController.getInstance().showAlert(context, Controller.getInstance().getString(R.string.alert_wallet_error_message), null);
				break;
		}
	}

	/**
	 * All three must hold: the readiness check succeeded, the region lists wallet card types, and
	 * configuration enables the feature.
	 */
	public boolean isAndroidPayAvailable(@NonNull Region region) {
		return payReady &&
			       region.getAndroidPayCardTypes() != null &&
			       Config.getInstance().isAndroidPayEnabled();
	}

	/**
	 * Runs its checks in a fixed order and reports the first failure through finishPayment. A
	 * request is built and the sheet launched only when all checks pass. No callback follows until
	 * onPaymentDataReceived or a failure path runs.
	 */
	public void requestPaymentData(@NonNull final PaymentsClient paymentsClient,
								   @NonNull Order order,
								   @NonNull final Region region,
								   @NonNull OrderType orderType,
								   @Nullable Store pickupStoreSelected,
								   @Nullable PaymentCompletionListener completionListener,
								   @NonNull Activity activity,
								   boolean isInternational) {

		PaymentDataRequest paymentDataRequest = null;

		// Stored before validation so that finishPayment can reach this listener for every failure
		// below.
		this.completionListener = completionListener;
		if (!isAndroidPayAvailable(region)) {
			finishPayment(false, createError(PaymentProviderErrorCode.paymentMethodNotSupported, null, "Device does not support Android Pay"));

		} else if (order.findAllItems().size() == 0) {
			finishPayment(false, createError(PaymentProviderErrorCode.invalidCommerceCount, null, "There are no items in your shopping bag"));

		} else if (order.hasFlaggedItem()) {
			finishPayment(false, createError(PaymentProviderErrorCode.invalidOrder, null, "Your bag includes out of stock items. Favourite or remove them and try again"));

		} else if (orderType == OrderType.Bopis && pickupStoreSelected == null) {
			final String message = Controller.getInstance().getResources().getString(R.string.checkout_pickup_location_error);
			finishPayment(false, createError(PaymentProviderErrorCode.invalidPickupStore, null, message));

		} else {
			// Both a missing region uid and an empty country code report invalidCountryCode.
			PaymentProviderErrorCode localError = PaymentProviderErrorCode.invalidCountryCode;
			final List<Integer> cardCodes = region.getAndroidPayCardTypes();
			if (cardCodes == null) {
				finishPayment(false, createError(PaymentProviderErrorCode.paymentNetworksNotSupported, null, "No supported Payment networks were found"));
			} else {
				final String regionUid = Prefs.getInstance().getSelectedRegionUid();
				if (regionUid == null) {
					finishPayment(false, createError(localError, null, "Unable to retrieve current country code"));
				} else {
					new DataObjectFilter().regionUid = regionUid;
					if (TextUtils.isEmpty(region.getCountryCode())) {
						finishPayment(false, createError(localError, null, "Unable to retrieve current country code"));
					} else {
						final String currencyCode;
						// The order's own currency code wins and the region's is the fallback; if
						// both are null the attempt fails with invalidCurrencyCode.
						if (!TextUtils.isEmpty(order.getCurrencyCode())) {
							currencyCode = order.getCurrencyCode();
						} else {
							currencyCode = Region.getCurrencyCode(region);
						}
						if (currencyCode == null) {
							finishPayment(false, createError(PaymentProviderErrorCode.invalidCurrencyCode, null, "Unable to retrieve current currency code"));
						} else if (order.findAllItems().size() == 0) {
							finishPayment(false, createError(PaymentProviderErrorCode.invalidCommerceCount, null, "There are no items in your shopping bag"));
						} else {
							// Asks the wallet to return a token for the payment gateway named in
							// these parameters instead of raw card data.
							PaymentMethodTokenizationParameters tokenizationParameters =
								PaymentMethodTokenizationParameters.newBuilder()
									.setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
									.addParameter("gateway", "cybersource")
									.addParameter("gatewayMerchantId", "YOUR_GATEWAY_MERCHANT_ID")
									.build();

							CardRequirements.Builder cardBuilder = CardRequirements.newBuilder();
							cardBuilder.setBillingAddressRequired(true);
							cardBuilder.setBillingAddressFormat(1);
							// Every network code the region lists is allowed on the payment sheet.
							for (Integer code : cardCodes)
								cardBuilder.addAllowedCardNetwork(code);

							// The total price is the order's computed amount turned into text with
							// String.valueOf. A shipping address is requested only for
							// international orders, while the phone number and billing address are
							// always required.
							paymentDataRequest = PaymentDataRequest.newBuilder()
								                     .setTransactionInfo(TransactionInfo.newBuilder()
									                                         .setTotalPriceStatus(2)
									                                         .setTotalPrice(String.valueOf(order.computeTotalPrice().getAmount()))
									                                         .setCurrencyCode(currencyCode)
									                                         .build())
								                     .setShippingAddressRequired(isInternational)
								                     .setPhoneNumberRequired(true)
								                     .setPaymentMethodTokenizationParameters(tokenizationParameters)
								                     .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
								                     .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
								                     .setCardRequirements(cardBuilder.build())
								                     .build();
						}
					}
				}
			}
		}

		// A null request here means a validation failure was already reported above.
		if (paymentDataRequest != null) {
			// Launching is skipped when a BaseActivity has lost its state; the stored listener is
			// then left set and is not called.
			if (!(activity instanceof BaseActivity) || !((BaseActivity) activity).isStateLost()) {
				final Task<PaymentData> task = paymentsClient.loadPaymentData(paymentDataRequest);
				// resolveTask shows the sheet and delivers its result to the activity's
				// onActivityResult with request code 1004.
				AutoResolveHelper.resolveTask(task, activity, 1004);
			}
		}
	}

	/**
	 * Any connection failure marks the wallet unavailable until the next successful readiness
	 * check.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		payReady = false;
	}

	/**
	 * Updates the server-side bag with the given product, sku and quantity first, so the payment
	 * request is built from a bag that includes this item.
	 */
	public void updateOrderThenPay(@NonNull final PaymentsClient paymentsClient,
								   @NonNull Product product,
								   @NonNull Sku sku,
								   @NonNull Integer quantity,
								   @NonNull final Region region,
								   @NonNull final OrderType orderType,
								   @Nullable final Store pickupStoreSelected,
								   @Nullable final PaymentCompletionListener completionListener,
								   @NonNull final Activity activity,
								   final boolean isInternational) {
		final WalletOrderUpdateAction networkOperation = new WalletOrderUpdateAction(null,
			null,
			product.getUid(),
			sku.getUid(),
			quantity,
			orderType,
			null,
			null,
			new AuthAction.Callback() {
				@Override
				public void onConcluded(@NonNull AuthAction authAction, boolean success, @Nullable AppError error) {
					// The bag is rebuilt from the region whatever the update's outcome, so
					// failures still report the current order.
					final Order order = new Order(region).getCurrentBag();

					if (!success) {
						if (completionListener != null)
							completionListener.onCompleted(success, error, order);
					} else {
						// A wrapper is passed so that the listener stored by requestPaymentData
						// forwards to the caller's listener, which may be null.
						requestPaymentData(paymentsClient, order, region, orderType, pickupStoreSelected, new PaymentCompletionListener() {
							@Override
							public void onCompleted(boolean success, @Nullable AppError error, @Nullable Order order) {
								if (completionListener != null)
									completionListener.onCompleted(success, error, order);
							}
						}, activity, isInternational);
					}
				}
			});
		// Nothing runs until requeue takes the operation; the callback above runs when it
		// concludes.
		networkOperation.requeue();
	}

	/**
	 * Checks that the returned data carries a token and a billing address, then submits them with
	 * the order to the server; the stored listener hears the outcome once.
	 */
	public void onPaymentDataReceived(@Nullable PaymentData paymentData,
									  @Nullable OrderShippingAddress shippingAddress,
									  @Nullable Order order) {

		if (paymentData == null) {
			finishPayment(false, createError(PaymentProviderErrorCode.unknownError, null, "the payment data returned was null"));
			return;
		}

		final PaymentMethodToken token = paymentData.getPaymentMethodToken();
		if (token == null) {
			finishPayment(false, createError(PaymentProviderErrorCode.unknownError, null, "the payment method token is null"));
			return;
		}

		final CardInfo cardInfo = paymentData.getCardInfo();
		// The billing address is read from the card info, matching the billing address requirement
		// set in the request.
		final UserAddress billingAddress = cardInfo.getBillingAddress();
		if (billingAddress == null) {
			finishPayment(false, createError(PaymentProviderErrorCode.invalidBillingAddress, null, "the payment request does not contain a valid billing address"));
			return;
		}

		final UserAddress paymentShippingAddress = paymentData.getShippingAddress();
		// A shipping address present in the wallet data marks the order as being shipped; it is
		// sent along with the app's own shipping address.
		final boolean beingShipped = paymentShippingAddress != null;

		final WalletOrderSubmitAction networkOperation = new WalletOrderSubmitAction(order,
			token.getToken(),
			billingAddress,
			beingShipped,
			paymentShippingAddress,
			shippingAddress,
			null, new AuthAction.Callback() {
			@Override
			public void onConcluded(@NonNull AuthAction authAction, boolean success, @Nullable AppError error) {
				notifyCompletion(GooglePayService.this, success, error, order);
			}
		});
		networkOperation.requeue();
	}

	/**
	 * Delivers the outcome once, like finishPayment but with the order, then clears the given
	 * instance's listener.
	 */
	static void notifyCompletion(GooglePayService googlePayService, boolean success, AppError error, Order order) {
		if (googlePayService.completionListener != null) {
			googlePayService.completionListener.onCompleted(success, error, order);
			googlePayService.completionListener = null;
		}
	}

	/**
	 * Sets payReady for the region returned for a null argument. With no card types it sets false
	 * at once and never calls the listener. Otherwise it asks the platform asynchronously and
	 * calls the listener after storing the answer.
	 */
	public void checkReadyToPay(@NonNull PaymentsClient paymentsClient,
								@Nullable final WeakReference<IsReadyToPayListener> listener) {
		Region emptyRegion = TextUtils2.getSelectedRegion(null);
		List<Integer> cardCodes = null;
		if (emptyRegion != null) {
			cardCodes = emptyRegion.getAndroidPayCardTypes();
		}
		if (cardCodes == null || cardCodes.isEmpty()) {
			payReady = false;
		} else {
			final IsReadyToPayRequest.Builder requestBuilder = IsReadyToPayRequest.newBuilder();
			for (Integer cardType : cardCodes)
				requestBuilder.addAllowedCardNetwork(cardType);

			final IsReadyToPayRequest request = requestBuilder.build();
			final Task<Boolean> task = paymentsClient.isReadyToPay(request);
			task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(@NonNull Task<Boolean> completedTask) {
					try {
						// A null result or an ApiException both leave payReady false.
						final Boolean result = completedTask.getResult(ApiException.class);
						payReady = (result != null) && result;
					} catch (ApiException exception) {
						payReady = false;
					}

					// The listener is held weakly, so one that has already been collected is
					// skipped.
					IsReadyToPayListener callback = (listener != null) ? listener.get() : null;
					if (callback != null) {
						callback.onComplete();
					}
				}
			});
		}
	}

	/**
	 * The IService lifecycle and data-change hooks do no work in this service.
	 */
	@Override
	public void initialize(@NonNull Context context) {
	}

	@Override
	public void start() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void detach() {
	}

	@Override
	public void onDataChanged(boolean deltaAvailable, @NonNull DataObject delta) {
	}

	@Override
	public void release() {
	}
}
