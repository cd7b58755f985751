package com.getbouncer.cardscan.base;

/**
 * Stand-in for the card scanning library's card network enum (the library is not served; its
 * published build names this class f).
 */
public enum f {
    VISA("Visa"),
    MASTERCARD("Mastercard"),
    AMEX("American Express"),
    DISCOVER("Discover"),
    UNKNOWN("Card");

    private final String displayName;

    f(String displayName) {
        this.displayName = displayName;
    }

    /** The network's display name. */
    public String a() {
        return displayName;
    }
}
