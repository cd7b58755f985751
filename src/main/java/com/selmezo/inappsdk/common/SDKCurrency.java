/*
 * Lists four currencies, each paired with a display symbol; CAD and USD share "$".
 */
package com.selmezo.inappsdk.common;

@SuppressWarnings("unused")
public enum SDKCurrency {
    CAD("$"),
    EUR("€"),
    GBP("£"),
    USD("$");

    private String symbol;

    SDKCurrency(String symbol) {
        this.symbol = symbol;
    }
}
