/*
 * Checks Validation.validateAccountFields, which returns a map from field key to ErrorState with
 * one entry per failing field, and an empty map when every field passes.
 */
package com.veldevan.shop.model;

import com.veldevan.shop.util.CallingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The create-account form's input checks (Validation.validateAccountFields). */
@RunWith(RobolectricTestRunner.class)
public class AccountValidationTest {

    @Test
    public void emptyRequiredFieldsBadEmailWeakAndMismatchedPasswords() {
        // Four faults: an email without a top-level domain, an empty first name, a weak password
        // and a verify password that differs; the last name passes, so exactly four entries come
        // back.
        Map<String, ErrorState> errors = Validation.validateAccountFields("nina@example", "", "Roe", "short", "other", new CallingContext(), false);
        assertEquals("Please enter a valid email address.", errors.get("email").getMessage());
        assertEquals("Please enter a first name.", errors.get("first_name").getMessage());
        // Only the presence of the password entry is checked, not its wording.
        assertTrue(errors.containsKey("password"));
        assertEquals("The passwords do not match.", errors.get("verify_password").getMessage());
        assertEquals(4, errors.size());

        // while typing (fields required later), empty fields are not flagged yet
        assertTrue(Validation.validateAccountFields("", "", "", "", "", new CallingContext(), true).isEmpty());
        assertTrue(Validation.validateAccountFields("nina@example.com", "Nina", "Roe", "Passw0rdA", "Passw0rdA", new CallingContext(), false).isEmpty());
    }
}
