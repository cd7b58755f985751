package com.getbouncer.cardscan.base;

/**
 * Stand-in for the card scanning library's card number helpers (the library is not served; its
 * published build names this class h).
 */
public final class h {

    private h() {
    }

    /** The network of a card number, from its leading digits. */
    public static f d(String number) {
        if (number == null || number.isEmpty()) {
            return f.UNKNOWN;
        }
        if (number.startsWith("4")) {
            return f.VISA;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return f.AMEX;
        }
        if (number.startsWith("6011") || number.startsWith("65")) {
            return f.DISCOVER;
        }
        if (number.length() >= 2) {
            int prefix = Integer.parseInt(number.substring(0, 2));
            if (prefix >= 51 && prefix <= 55) {
                return f.MASTERCARD;
            }
        }
        if (number.length() >= 4) {
            int prefix = Integer.parseInt(number.substring(0, 4));
            if (prefix >= 2221 && prefix <= 2720) {
                return f.MASTERCARD;
            }
        }
        return f.UNKNOWN;
    }

    /** The network's icon; the stand-in ships no network icons and answers the framework's generic one. */
    public static int c(f network) {
        return android.R.drawable.ic_menu_gallery;
    }
}
