/*
 * Adds a profile card, edits it, reads it back after a new login, then deletes it, against the
 * card gateway stub and the commerce server stub (atg). fillNewCard creates an account with a
 * primary address, logs it in, opens the empty card list and fills the card form.
 * RefusedCardJobTest reuses it. On save the gateway tokenises the card, and the account stores the
 * token, the hash and the last four digits. Each later step waits until atg holds the change, as
 * well as for the screen to show it. The gateway is started per test and stopped in tearDown.
 */
package com.veldevan.shop.ui.fragment;

import android.widget.NumberPicker;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.activity.MainNavActivity;

import java.time.Year;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sdk.CardGatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: a profile card added (tokenised at the merchant's payment services), edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {

    /**
     * Set only once the test starts it; tearDown checks for null.
     */
    private CardGatewayStub gateway;

    /**
     * Stops the gateway even when the test fails.
     */
    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** A new account with a primary address, logged in, its card list's form filled with a card (expiry 7/in two years). */
    static void fillNewCard(String email, String first, String last, String number, String cvv) throws Exception {
        // Every account in these tests has the password Secret123!, which the login below uses.
        AppHarness.atg.addAccount(email, "Secret123!", first, last);
        // The primary address is the billing address the card form takes.
        AppHarness.atg.addAddress(email, "nickName", "Home", "firstName", first, "lastName", last,
            "address1", "233 Geary Street", "city", "San Francisco", "state", "CA", "postalCode", "94108",
            "country", "US", "phone", "4155550100", "primary", "true");
        AccountSteps.logIn(email, "Secret123!");

        // the card list loads the account's cards (none yet), and its add button opens the card form
        AccountSteps.open(AccountSteps.route("/credit_card_list"));
        // The account has no cards yet.
        AppHarness.waitFor("the empty card list", () -> AppHarness.shows("You have no saved cards"));
        AppHarness.click("Add a card");
        AppHarness.waitFor("the card form", () -> AppHarness.shows("Add card"));

        // add: number, holder, security code, expiry from its picker; the primary address bills
        fillCardForm(number, first + " " + last, cvv, Year.now().getValue() + 2, 7);
    }

    /** The card form filled: the model's names: "name" takes the number, "expiry_date" the holder, "issuer_field" opens the expiry's picker. */
    static void fillCardForm(String number, String holder, String cvv, int year, int month) throws Exception {
        // The form's fields have the names given in the comment above this method: "name" takes
        // the card number.
        AppHarness.type("name", number);
        AppHarness.type("expiry_date", holder);
        AppHarness.type("cvv", cvv);
        // The first view with the issuer_field id opens the expiry picker.
        ShoppingBagJobTest.views(R.id.issuer_field).get(0).performClick();
        // The pickers are set only once the dialog is there.
        AppHarness.waitFor("the expiry dialog", () -> AppHarness.dialog() != null);
        ((NumberPicker) AppHarness.dialog().findViewById(R.id.dialog_year_picker)).setValue(year);
        ((NumberPicker) AppHarness.dialog().findViewById(R.id.dialog_month_picker)).setValue(month);
        // OK takes the picked month and year into the form.
        AppHarness.click("OK");
    }

    @Test
    public void addEditDeleteCard() throws Exception {
        AccountSteps.startApp();
        gateway = AppHarness.startCardGateway();
        // A 15-digit card number with a 4-digit security code, which the server accepts.
        fillNewCard("cara@example.com", "Cara", "Lind", "378282246310005", "4321");
        AppHarness.click("Save");

        // tokenised at the merchant's services; the account keeps only the token and the masked number
        AppHarness.waitFor("the card stored with its token", () -> !AppHarness.atg.cards("cara@example.com").isEmpty());
        // The one card the account holds after the save.
        Map<String, String> card = AppHarness.atg.cards("cara@example.com").get(0);
        // The gateway's record for the token the account stored.
        CardGatewayStub.Subscription token = gateway.subscription(card.get("token"));
        // The gateway keeps only the last four digits, 0005.
        assertEquals("0005", token.card);
        // The account's hash matches the gateway's record for the token.
        assertEquals(token.hash, card.get("hash"));
        // The token is tied to the account's email.
        assertEquals("cara@example.com", token.email);
        AccountSteps.open(AccountSteps.route("/credit_card_list"));
        // The list shows the card by its last four digits.
        AppHarness.waitFor("the card in the profile's list", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("0005"));
        // The expiry shows as month/year, two years from now, as fillNewCard set it.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Cara Lind") && AppHarness.shows("Expires 7/" + (Year.now().getValue() + 2)));

        // edit: the holder's name changed on the stored card
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.contains("0005")).findFirst().get());
        // The card's form opens again.
        AppHarness.settle();
        // The "expiry_date" field takes the holder's name.
        AppHarness.type("expiry_date", "Cara M Lind");
        AppHarness.click("Save");
        // The stub now holds the new holder name.
        AppHarness.waitFor("the changed card", () -> AppHarness.uncover() && "Cara M Lind".equals(AppHarness.atg.cards("cara@example.com").get(0).get("cardHolderName")));

        // logged in again, the list shows the account's card as the commerce server holds it
        AppHarness.back();
        // The two backs leave the card list and its profile screen.
        AppHarness.back();
        AppHarness.waitFor("the main navigation", () -> AppHarness.current instanceof MainNavActivity);
        // Logs out through the drawer, so the card list after the next login comes from the
        // server.
        AccountSteps.drawer("Log out");
        AppHarness.waitFor("the logout", () -> !LoginStatus.isLoggedIn());
        AccountSteps.logIn("cara@example.com", "Secret123!");
        // After the new login the list loads the card from the commerce server.
        AccountSteps.open(AccountSteps.route("/credit_card_list"));
        // The edited holder name proves the list came from the server.
        AppHarness.waitFor("the account's card in the list", () -> AppHarness.shows("Cara M Lind"));

        // delete: from the card's form, confirmed in the dialog
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.contains("0005")).findFirst().get());
        // The card's form opens.
        AppHarness.settle();
        // Remove card brings up a confirmation dialog.
        AppHarness.click("Remove card");
        // Lets the dialog come up before its Remove button is tapped.
        AppHarness.pump();
        // Remove confirms the deletion.
        AppHarness.click("Remove");
        // The stub has no card for the account.
        AppHarness.waitFor("the card deleted", () -> AppHarness.uncover() && AppHarness.atg.cards("cara@example.com").isEmpty());
        // The list has refreshed without the card.
        AppHarness.waitFor("the list without it", () -> !AppHarness.texts().toString().contains("0005"));
    }
}
