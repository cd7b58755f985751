/*
 * Screen for adding a new profile gift card, or editing one named by the route, with validation of
 * the number and verification fields. Losing focus in a field runs live validation. The Done item
 * runs full validation, a duplicate check and the save, then returns to checkout, or closes and
 * may open the gift card list. Listeners active from onStart to onStop refresh the card on status
 * changes, and the back-out methods ask for confirmation while unsaved input exists.
 */
package com.veldevan.shop.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.ProfileGiftCard;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AddEditGiftCardFragment extends BaseFragment implements DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, IBackoutConfirmation {

	private static final String TAG3 = AddEditGiftCardFragment.class.getSimpleName();

	/**
	 * editing is true when the route named an existing card; saved stops the back-out prompt once
	 * the card is stored or the screen is closing.
	 */
	private boolean editing = false;
	private boolean saved = false;

	private LuluEditText cardNumberField;
	private LuluEditText verificationValueField;

	private ProfileGiftCard giftCard;

	/**
	 * Holds the messages from the last UI validation; the Done handler refuses to save while it is
	 * non-empty.
	 */
	private List<ErrorState> errorStates;

	//region DataObjectStatusListener
	@Override
	public void onStatusChanged(@NonNull DataObjectStatus dataObjectStatus) {
		if (dataObjectStatus.getDataObject() instanceof ProfileGiftCard) {
			// Only status changes for this screen's card uid trigger a refresh; other gift cards
			// are ignored.
			if (giftCard.getUid().equals(dataObjectStatus.getDataObject().getUid())) {
				refreshModel();
			}
		}
	}
	//endregion

	//region FragmentLifecycle
	@Override
	public void onStart() {
		super.onStart();
		// Listeners are added here and removed in onStop, so updates arrive only while the
		// fragment is started.
		DataObjectStatus.addListener(this);
		ModelContextStatus.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		DataObjectStatus.removeListener(this);
		ModelContextStatus.removeListener(this);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorStates = new ArrayList<>();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @NonNull Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_edit_gift_card, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		cardNumberField = (LuluEditText) view.findViewById(R.id.gift_card_number);
		verificationValueField = (LuluEditText) view.findViewById(R.id.gift_card_verification_value);

		cardNumberField.setOnFocusChangeListener(focusListener);
		verificationValueField.setOnFocusChangeListener(focusListener);

		Route route = getRoute();
		if (route != null) {
			String giftCardUid = route.getGiftCard();
			if (giftCardUid != null) {
				editing = true;
				// A route carrying a gift card uid puts the screen in edit mode for that card;
				// otherwise a new card with a random UUID is made below.
				giftCard = ProfileGiftCard.create(null).withUid(giftCardUid);
				showMessageResource(R.string.gift_card_message_edit);
			}
		}

		if (giftCard == null) {
			giftCard = DataObjectKt.get(ProfileGiftCard.create(null), UUID.randomUUID().toString());
			showMessageResource(R.string.gift_card_message_add);
		}

		// Fields are filled before errors are shown because findError compares each field's text
		// with the model value.
		populateFields();
		showFieldErrors();

	}

	//endregion

	//region View Methods
	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Validation runs on focus loss only, with liveEdit true; keystrokes alone never
			// validate.
			if (!hasFocus) {
				validateFields(true);
			}
		}
	};
	//endregion

	//region onCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_items_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem doneButton = menu.findItem(R.id.menu_done);

		doneButton.setOnMenuItemClickListener(menuItem -> {
			// Full validation with liveEdit false replaces errorStates and shows the field errors;
			// any remaining error stops the save.
			validateFields(false);
			if (errorStates.size() > 0) {
				return true;
			}

			// Check duplication of gift card
			String cardNumber = cardNumberField.getText().toString();
			String uid = giftCard != null ? giftCard.getUid() : null;
			// This card's uid is passed along with the number; a match blocks saving and shows an
			// alert, unless it is a card the server refused, which this entry then retries.
			if (isDuplicate(cardNumber, uid)) {
				AlertController.getInstance().showAlert(getActivity(), getString(R.string.gift_card_duplicate_message), null);
				return true;
			}

			// The save reads the fields again and goes to giftCard, which isDuplicate may just
			// have swapped for a stored card the server refused.
			giftCard.setCardDetails(cardNumberField.getText().toString(), verificationValueField.getText().toString(), new CallingContext(this));
			// Set before navigating so that shouldBackout returns false and closing raises no
			// prompt.
			saved = true;
			boolean isCheckout = RouterService.getInstance().findRoute("/checkout") != null;
			// When reached from checkout, the saved card becomes the checkout order's gift card.
			if (isCheckout) {
				TextUtils2.getCurrentBag(null).addGiftCard(giftCard, new CallingContext(this));
			}
			// If popping back to checkout succeeds, the flow ends here. Otherwise the screen
			// closes, and when no checkout route was found, a modal gift card list opens unless
			// one is already present.
			if (RouterService.getInstance().popToRoute("/checkout")) {
				return true;
			}
			Route closeRoute = new Route("/close", new CallingContext(this));
			Controller.getInstance().handleRoute(closeRoute);
			if (!isCheckout && RouterService.getInstance().findRoute("/gift_card_list") == null) {
				Controller controller = Controller.getInstance();
				Route listRoute = new Route("/gift_card_list", new CallingContext(this));
				listRoute.setPresentationStyle(Route.PresentationStyle.MODAL);
				controller.handleRoute(listRoute);
			}
			return true;
		});

	}
	//endregion

	private void populateFields() {
		// The verification field is filled from the card's balance, the same value showFieldErrors
		// and shouldBackout compare it with.
		cardNumberField.setText(giftCard.getCode());
		verificationValueField.setText(giftCard.getBalance());
	}

	//region Validation Methods
	private boolean isDuplicate(@Nullable String cardNumber, @Nullable String selfUid) {
		if (null == cardNumber) {
			return false;
		}
		// The filter carries the number in imageUrl and this card's uid in name; findAll returns
		// the stored cards that match.
		DataObjectFilter filter = new DataObjectFilter();
		filter.imageUrl = cardNumber;
		filter.name = selfUid;
		ProfileGiftCard dataObj = ProfileGiftCard.create(null);
		List<? extends DataObject> dataObjects = dataObj.findAll(filter);
		// A card the server refused (its error kept) is no duplicate: entering it again retries that card
		if (dataObjects.size() == 1 && dataObjects.get(0).hasErrors()) {
			giftCard = (ProfileGiftCard) dataObjects.get(0);
			return false;
		}
		return !dataObjects.isEmpty();
	}

	private void validateFields(boolean liveEdit) {

		// errorStates is replaced rather than merged, so it reflects only the latest validation
		// run.
		errorStates = Validation.validateGiftCardNumber(cardNumberField.getText().toString(),
				verificationValueField.getText().toString(),
				"ui",
				new CallingContext(this),
				liveEdit);

		showFieldErrors();

	}

	private void showFieldErrors() {
		cardNumberField.setError(findError(cardNumberField, giftCard.getCode(), "card_number"));
		verificationValueField.setError(findError(verificationValueField, giftCard.getBalance(), "card_verification_value"));
	}

	@Nullable
	private String findError(@NonNull LuluEditText field, @Nullable String lastValue, @NonNull String errorField) {

		// A model error for the field is returned while the field text still equals lastValue;
		// otherwise the first UI error for the field is returned, or null. For example, a server
		// error on card_number stays while the text equals getCode(), and once the text is edited
		// only errorStates are searched.
		final List<ErrorState> modelMatches = new ArrayList<>();
		final List<ErrorState> uiMatches = new ArrayList<>();

		if (giftCard != null) {
			for (ErrorState es : giftCard.getErrors()) {
				if (errorField.equals(es.getField())) {
					modelMatches.add(es);
				}
			}
		}
		final List<ErrorState> modelList = modelMatches;
		final ErrorState modelError = CollectionUtil.first(modelList);
		final String error = modelError != null ? modelError.getMessage() : null;

		String returnValue = null;

		// A model error only applies while the field still holds the value it was raised for
		if (error != null && Objects.equals(lastValue, field.getText().toString())) {
			returnValue = error;
		} else {
			for (ErrorState es : errorStates) {
				if (errorField.equals(es.getField())) {
					uiMatches.add(es);
				}
			}
		}
		final List<ErrorState> uiList = uiMatches;
		final ErrorState uiError = CollectionUtil.first(uiList);
		// uiMatches stays empty when the model error was chosen, so uiError is null and the model
		// message is kept.
		returnValue = uiError != null ? uiError.getMessage() : returnValue;

		return returnValue;
	}
	//endregion


	//region Update View
	@Override
	protected void onModelUpdated(boolean settingsOnly) {
		populateFields();
		showFieldErrors();
	}
	//endregion

	//region IBackoutConfirmation
	@Override
	public boolean shouldBackout() {
		if (saved) {
			return false;
		}
		boolean shouldBackout = false;

		// A new card counts as unsaved once either trimmed field holds text; an edited card counts
		// once either field differs from the model, and only the verification field is trimmed.
		if (!editing) {
			if (!verificationValueField.getText().toString().trim().isEmpty()
					|| !cardNumberField.getText().toString().trim().isEmpty()) {
				shouldBackout = true;
			}
		} else {
			if (!cardNumberField.getText().toString().equals(giftCard.getCode())
					|| !verificationValueField.getText().toString().trim().equals(giftCard.getBalance())) {
				shouldBackout = true;
			}
		}
		return shouldBackout;
	}

	@Override
	public void onBackout(final Runnable action) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		};
		AlertController.getInstance().showConfirmDialog(getActivity(), listener);
	}
	//endregion

	//region Save

	private Runnable closeAction = new Runnable() {
		@Override
		public void run() {
			saved = true;
			Route closeRoute = new Route("/close", new CallingContext(AddEditGiftCardFragment.this));
			RouterService.getInstance().dispatchRoute(closeRoute);
		}
	};
	//endregion

	@Override
	protected void runAction(@NonNull Runnable action) {
		// Reloads giftCard from the route uid before running the action; a new card without a
		// route uid is kept as it is.
		Route route = getRoute();
		if (route != null) {
			String giftCardUid = route.getGiftCard();
			if (giftCardUid != null) {
				giftCard = ProfileGiftCard.create(null).withUid(giftCardUid);
			}
		}
		action.run();
	}

	@Override
	public boolean requiresLogin() {
		// With unsaved input, shows the confirm dialog, whose confirmation runs closeAction, and
		// returns true; otherwise returns false.
		if (shouldBackout()) {
			final Runnable action = closeAction;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					action.run();
				}
			};
			AlertController.getInstance().showConfirmDialog(getActivity(), listener);
			return true;
		}
		return false;
	}

	@Override
	public void onStatusChanged(@NonNull ModelContextStatus status) {
		if (status.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
			refreshModel();
		}
	}

	@NonNull
	@Override
	public String getPageName() {
		return TAG3;
	}
}
