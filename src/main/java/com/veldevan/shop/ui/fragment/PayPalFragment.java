/*
 * Runs a PayPal checkout inside a web view. When the view is created, PayPalInitiateAction fetches
 * a PayPal token, and its callback loads the page with that token or shows the error message as an
 * empty state. The web view client checks each finished page URL. A success marker URL starts the
 * shopping-bag finalize action and, on success, routes to the order confirmation. An error page
 * URL routes to close, and any other URL gets the base client's handling.
 */
package com.veldevan.shop.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.action.PayPalInitiateAction;
import com.veldevan.shop.util.CallingContext;

import java.util.Date;

public class PayPalFragment extends WebFragment
{
	private static final String TAG23 = PayPalFragment.class.getSimpleName();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		showLoading(0);
		AuthAction initiateGuestCheckoutAction = new PayPalInitiateAction(new CallingContext(this), new AuthAction.Callback()
		{
			@Override
			public void onConcluded(@NonNull AuthAction action, boolean success, @Nullable AppError error)
			{
				// If the request fails without an error or a localized message, neither branch
				// runs, so nothing is loaded and no message appears.
				if (success && action instanceof PayPalInitiateAction)
				{
					String paypalAuthenticateToken = ((PayPalInitiateAction) action).getPayPalToken();
					loadPageUrl(paypalAuthenticateToken);
				}
				else if (error != null && error.getLocalizedMessage() != null)
				{
					showEmptyState(error.getLocalizedMessage(), null, null);
				}
			}
		});
		initiateGuestCheckoutAction.requeue();
	}

	@Override
	@NonNull
	public String getPageName()
	{
		// The page name is the simple class name, "PayPalFragment".
		return TAG23;
	}

	@Override
	@NonNull
	public WebViewClient createWebViewClient()
	{
		return new PaypalWebViewClient();
	}

	private class PaypalWebViewClient extends LuluWebViewClient
	{
		/**
		 * Set once per client instance so that a repeated finish of the success page cannot
		 * finalize the order twice.
		 */
		private boolean checkoutStarted;

		@SuppressWarnings("NullableProblems")
		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideEmptyState();

			// check if the checkout is done processing.
			if (url.contains("shopAppLongPaypalSuccess"))
			{
				// Skipped when the fragment is detached, since the callback needs getActivity and
				// routes through this fragment; the flag then stays false.
				if (!checkoutStarted && isAdded())
				{
					checkoutStarted = true;

					// now begin the checkout for real
					DataObject order = TextUtils2.getCurrentBag(null);
					// The uid is captured now so that the confirmation route names the bag that
					// was finalized.
					final String uid = order.getUid();
					AuthAction finalizeAction = new AuthAction(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize, order, new CallingContext(PayPalFragment.this), new AuthAction.Callback()
					{
						@Override
						public void onConcluded(@NonNull AuthAction action, boolean success, @Nullable AppError error)
						{
							hideEmptyState();
							if (success)
							{
								Route route = new Route("/checkout_confirmation", new CallingContext(PayPalFragment.this));
								route.setOrder(uid);
								Controller.getInstance().handleRoute(route);
							}
							else if (error != null)
							{
								AlertController.getInstance().showErrorDialog(getActivity(), error, "");
							}
						}
					});
					showLoading(0);
					// Only stamps the last login time on the credentials of a throwaway Login
					// action; that action is never queued.
					new AuthAction(AuthAction.AuthActionType.Login, null, null, null).getCredentials().setLastLoginTime(new Date());
					finalizeAction.requeue();
				}
			}
			else if (url.contains("shoppAppPaypalError.jsp"))
			{
				// paypal failed, close this page
				Route route = new Route("/close", new CallingContext(PayPalFragment.this));
				Controller.getInstance().handleRoute(route);
			}
			else
			{
				// Base handling applies only to pages that are neither the success page nor the
				// error page.
				super.onPageFinished(view, url);
			}
		}
	}
}
