/*
 * Checks the kernel's value conversions in one Robolectric run: Currency parsing, multiplying,
 * rounding and reading of doubles, how JsonUtil and StringUtil treat null-like and blank text, and
 * DateUtil's UTC formatting and parsing.
 */
package com.veldevan.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KernelConversionsTest {
    @Test
    public void pricesParseInEitherSeparatorStyleAndMultiply() {
        // Minor units here are ten-thousandths: 1,234.56 becomes 12345600, with the comma grouping
        // and the dot as the decimal mark.
        assertEquals(12345600L, Currency.parse("$1,234.56").getMinorUnits());
        // Here the space groups and the comma is the decimal mark, so the amount reads 4000.99 and
        // becomes 40009900.
        assertEquals(40009900L, Currency.parse("4 000,99").getMinorUnits());
        assertEquals(20000000L, Currency.parse("2000").getMinorUnits());
        // Text with no digits, such as free, gives null.
        assertNull(Currency.parse("free"));
        // 123400 is 12.34, and times 3 gives 37.02, which is 370200.
        assertEquals(370200L, CurrencyKtKt.times(new Currency(123400L), 3).getMinorUnits());
        // 123450 is 12.345, which toPlainString prints with two places as 12.35.
        assertEquals("12.35", new Currency(123450L).toPlainString());
    }

    @Test
    public void pricesFromTheServersDoublesKeepTheirCents() {
        // the ATG API sends prices as JSON numbers, read through Currency.fromDouble
        assertEquals(199900L, Currency.fromDouble(19.99).getMinorUnits());
        // Both doubles land on whole cents despite binary floating point: 0.57 becomes 5700.
        assertEquals(5700L, Currency.fromDouble(0.57).getMinorUnits());
    }

    @Test
    public void jsonStringsTreatNullTextAsMissing() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"null\",\"b\":5,\"c\":\"x\"}");
        // The text null counts as missing, just like an absent key, while a number comes back as
        // its string form.
        assertNull(JsonUtil.getString(json, "a"));
        assertEquals("5", JsonUtil.getString(json, "b"));
        assertNull(JsonUtil.getString(json, "missing"));
        assertNull(StringUtil.normalize("   "));
        assertEquals("Main St", StringUtil.normalize(" Main St "));
    }

    @Test
    public void utcDatesRoundTrip() {
        Date date = new Date(1700000000000L);
        assertEquals("2023-11-14T22:13:20Z", DateUtil.formatUtc(date));
        // Formatting and then parsing gives back the same instant to the millisecond, and
        // unparseable text gives null rather than throwing.
        assertEquals(date, DateUtil.parseDate(DateUtil.formatUtc(date)));
        assertNull(DateUtil.parseDate("not a date"));
    }
}
