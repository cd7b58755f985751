/*
 * Seeds an account with one shipped order, logs in and opens Orders from the drawer. It then
 * checks the list row, the detail's tracking message, the item count and the total. Finally it
 * reads the stored Order model back to check its tracking code and the tracking URL built from it.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 18: the orders list and one order's details with its shipment tracking. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {

    @Test
    public void ordersListAndOneOrderWithTracking() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("omar@example.com", "Secret123!", "Omar", "Fay");
        AppHarness.atg.addOrder("omar@example.com", "c100000001", "shipped", "prod1001-0001-6", 2, "1Z999AA10123456784");
        AccountSteps.logIn("omar@example.com", "Secret123!");

        AccountSteps.drawer("Orders");
        AppHarness.waitFor("the order in the list", () -> AppHarness.texts().toString().contains("c100000001"));
        // The row's full text is not fixed, so the first shown text containing the order id is
        // clicked; get() throws if no text matches.
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.contains("c100000001")).findFirst().get());
        AppHarness.waitFor("the shipment's tracking link", () -> AppHarness.shows("Your order has shipped. Track your package"));
        AppHarness.waitFor("the order's items and total", () -> AppHarness.shows("2 items") && AppHarness.shows("$221.48 USD"));
        // the link opens the shipment's tracking page
        DataObjectFilter filter = new DataObjectFilter();
        filter.serverUid = "c100000001";
        // findAll filtered by serverUid and index 0 taken, so a missing order fails with an index
        // error rather than an assertion.
        Order order = new Order(null).<Order>findAll(filter).get(0);
        assertEquals("1Z999AA10123456784", order.getShippingTrackingCode());
        assertEquals("https://track.example/1Z999AA10123456784", order.getShippingTrackingUrl());
    }
}
