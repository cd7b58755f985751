/*
 * Adds a profile address through the address lookup, edits it and deletes it, then checks that a
 * retrieve for an unknown id fails. The start picks Canada and logs in a new account. Typing part
 * of a street fills the line's suggestion list, and tapping the one suggestion retrieves the full
 * address into the form. Each later step waits for the list to show the change. The last part
 * queues a CanadaPostAddressRetrieveAction by hand, so its failure is checked without a form.
 */
package com.veldevan.shop.ui.fragment;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.network.canadapost.action.CanadaPostAddressRetrieveAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17: a profile address added through the address lookup (find, then retrieve), edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AddressesJobTest {

    @Test
    public void addEditAndDeleteAddressWithLookup() throws Exception {
        // Canada, the region this address lookup is tested in.
        AppHarness.startToMainNav(null, "Canada $\u00a0CACAD");
        AppHarness.atg.addAccount("ada@example.com", "Secret123!", "Ada", "Roy");
        AccountSteps.logIn("ada@example.com", "Secret123!");
        AccountSteps.open(AccountSteps.route("/address_list"));
        AppHarness.click("Add a new address");
        AppHarness.settle();
        // Typed text reaches the form's fields only once its window has focus.
        AccountSteps.focusWindow();
        AppHarness.type("fragment_add_profile_address_content_first_name", "Ada");
        AppHarness.type("fragment_add_profile_address_content_last_name", "Roy");

        // the lookup's suggestion, tapped, fills the form from the retrieved address
        AppHarness.type("fragment_add_profile_address_content_address1", "220 yonge");
        // The form field is a wrapper; its inner edittext is the AutoCompleteTextView that holds
        // the suggestions.
        AutoCompleteTextView line1 = AppHarness.current.findViewById(R.id.fragment_add_profile_address_content_address1).findViewById(R.id.edittext);
        // Exactly one suggestion is expected for "220 yonge".
        AppHarness.waitFor("the lookup's suggestion", () -> line1.getAdapter().getCount() == 1);
        // The row is built with a throwaway parent, only to read the texts it shows.
        View row = line1.getAdapter().getView(0, null, new FrameLayout(AppHarness.current));
        assertEquals("220 Yonge St", ((TextView) row.findViewById(R.id.address_suggestion_title)).getText().toString());
        assertEquals("Toronto, ON M5B 2H1", ((TextView) row.findViewById(R.id.address_suggestion_desciption)).getText().toString());
        // The listener is called directly for position 0, as a tap on the first row would do; no
        // AdapterView is needed.
        line1.getOnItemClickListener().onItemClick(null, row, 0, 0);
        // The retrieved city, province and postal code fill the form.
        AppHarness.waitFor("the retrieved address", () -> AppHarness.shows("Toronto") && AppHarness.shows("Ontario") && AppHarness.shows("M5B 2H1"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("220 Yonge St"));
        // The phone number goes in the address3 field.
        AppHarness.type("fragment_add_profile_address_content_address3", "4165550100");
        AppHarness.click("Save");
        // The saved address shows in the list as its city, province and postal code.
        AppHarness.waitFor("the address in the list", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("Toronto, ON M5B 2H1"));

        // edited: a second line
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.startsWith("Ada Roy")).findFirst().get());
        // The list row opens the address's form again.
        AppHarness.settle();
        AppHarness.type("fragment_add_profile_address_content_address2", "Unit 5");
        AppHarness.click("Save");
        AppHarness.waitFor("the edited address in the list", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("Unit 5"));

        // deleted
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.startsWith("Ada Roy")).findFirst().get());
        AppHarness.settle();
        AppHarness.click("Delete");
        // Delete is tapped twice before the list empties.
        AppHarness.click("Delete");
        AppHarness.waitFor("the empty list", () -> AppHarness.uncover() && AppHarness.shows("You have no saved addresses"));

        // an id the lookup service does not know: its answer's one error item fails the retrieve
        CanadaPostAddressRetrieveAction retrieve = new CanadaPostAddressRetrieveAction("CA|CP|B|9999", new Region(null), null, null);
        // Puts the action in the queue; the wait below needs it to end.
        retrieve.requeue();
        AppHarness.waitFor("the retrieve to end", retrieve::isConcluded);
        assertFalse(retrieve.isSuccessful());
        // The stub's error item says "Id Invalid", and the action's error keeps that text in its
        // debug info.
        assertTrue(retrieve.getError().getDebugInfo(), retrieve.getError().getDebugInfo().contains("Id Invalid"));
    }
}
