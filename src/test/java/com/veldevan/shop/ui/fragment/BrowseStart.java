/*
 * Brings the launcher to the shop home for the browse job tests, through AppHarness.startToMainNav
 * with no arguments.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

/** The browse job tests' start: the launcher to the shop home, answering as a first-start user. */
final class BrowseStart {

    private BrowseStart() {
    }

    static void home() throws Exception {
        AppHarness.startToMainNav();
    }
}
