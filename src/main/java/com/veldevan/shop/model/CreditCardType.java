/*
 * Describes the supported card types, each with a lowercase text code, a camelCase key, a
 * localized label and a small icon, and guesses a type from a card number's length and leading
 * digits. detectFromNumber applies its rules in a fixed order (Visa, American Express, Mastercard,
 * JCB, Discover) and returns the first match, or null when none fits. fromText and fromKey look a
 * type up by text code or by key, ignoring case. Labels are read through the Controller singleton,
 * so getLabel needs that instance to be available.
 */
package com.veldevan.shop.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public enum CreditCardType {
    AMERICAN_EXPRESS("american_express"),
    ANDROID_PAY("android_pay"),
    DISCOVER("discover"),
    JCB("jcb"),
    MASTER_CARD("master_card"),
    VISA("visa"),
    VISA_DEBIT("visa_debit");

    /**
     * Text code given to each constant; fromText compares against it ignoring case, so "VISA" and
     * "visa" both give VISA.
     */
    private String mText;

    CreditCardType(@NonNull String text) {
        mText = text;
    }

    @Nullable
    public static CreditCardType detectFromNumber(@Nullable String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) return null;

        int length = cardNumber.length();
        char c = cardNumber.charAt(0);

        // This rule runs first, so any 13 to 16 character number starting with 4 ends here; for
        // example, a 16 digit "4026..." gives VISA_DEBIT and any other leading 4 gives VISA.
        if (length >= 13 && length <= 16 && c == '4') {
            boolean isDebit = startsWithAny(cardNumber, new String[]{"4026", "417500", "4508", "4844", "4913", "4917"});
            return isDebit ? VISA_DEBIT : VISA;
        }

        if (length == 15 && startsWithAny(cardNumber, new String[]{"34", "37"})) {
            return AMERICAN_EXPRESS;
        }

        // For 16 to 19 characters, the number is Mastercard when its first two characters parse to
        // 51 through 55 or its first four parse to 2210 through 2720. A non-digit prefix makes
        // parseInt throw, which counts as no match. Example: "2221..." is not in 51 to 55, but
        // 2221 lies within 2210 to 2720, so the result is MASTER_CARD.
        if (length >= 16 && length <= 19) {
            String subString2 = cardNumber.substring(0, 2);
            boolean firstMatch = false;
            try {
                int value = Integer.parseInt(subString2);
                firstMatch = value >= 51 && value <= 55;
            } catch (NumberFormatException ignore) {
            }
            if (!firstMatch) {
                String subString4 = cardNumber.substring(0, 4);
                try {
                    int value = Integer.parseInt(subString4);
                    firstMatch = value >= 2210 && value <= 2720;
                } catch (NumberFormatException ignore) {
                }
            }
            if (firstMatch) {
                return MASTER_CARD;
            }
        }

        // JCB needs exactly 16 characters with a prefix from 3528 to 3589, for example "3530...".
        if (length == 16 && startsWithInRange(cardNumber, 3528, 3589)) {
            return JCB;
        }

        // Discover needs exactly 16 characters; for example, "6445..." matches because 644 in the
        // range 644 to 649 is one of its prefixes.
        if (length == 16 && (startsWithAny(cardNumber, new String[]{"6011", "65"}) || startsWithInRange(cardNumber, 622126, 622925) || startsWithInRange(cardNumber, 644, 649))) {
            return DISCOVER;
        }

        return null;
    }

    @Nullable
    public static CreditCardType fromText(@Nullable String text) {
        if (text == null) return null;
        for(CreditCardType type : CreditCardType.values()) {
            if (type.mText.equalsIgnoreCase(text)) return type;
        }
        return null;
    }

    @Nullable
    public static CreditCardType fromKey(@Nullable String key) {
        if (key == null) return null;
        for(CreditCardType type : CreditCardType.values()) {
            if (type.getKey().equalsIgnoreCase(key)) return type;
        }
        return null;
    }

    /**
     * Every integer in the inclusive range is tried as a decimal prefix, so the cost grows with
     * the width of the range; 622126 to 622925 can mean up to 800 startsWith checks.
     */
    private static boolean startsWithInRange(@NonNull String value, int startRange, int endRange) {
        for (int i = startRange; i <= endRange; ++i) {
            if (value.startsWith(String.valueOf(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(@NonNull String value, @NonNull String[] values) {
        for (String check : values) {
            if (value.startsWith(check)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public String getKey() {
        // Keys are camelCase and differ from the text codes, for example "masterCard" against
        // "master_card" and "americanexpress" against "american_express"; fromKey matches against
        // these keys.
        switch (this) {
            case AMERICAN_EXPRESS:
                return "americanexpress";

            case ANDROID_PAY:
                return "androidPay";

            case DISCOVER:
                return "discover";

            case JCB:
                return "jcb";

            case MASTER_CARD:
                return "masterCard";

            case VISA:
                return "visa";

            case VISA_DEBIT:
                return "visaDebit";
        }
        return mText;
    }

    @NonNull
    public String getLabel() {
        switch (this) {
            case AMERICAN_EXPRESS:
                return Controller.getInstance().getString(R.string.card_type_american_express);
            case ANDROID_PAY:
                return Controller.getInstance().getString(R.string.card_type_android_pay);
            case DISCOVER:
                return Controller.getInstance().getString(R.string.card_type_discover);
            case JCB:
                return Controller.getInstance().getString(R.string.card_type_jcb);
            case MASTER_CARD:
                return Controller.getInstance().getString(R.string.card_type_master_card);
            case VISA:
                return Controller.getInstance().getString(R.string.card_type_visa);
            case VISA_DEBIT:
                return Controller.getInstance().getString(R.string.card_type_visa_debit);
        }

        return Controller.getInstance().getString(R.string.card_type_unknown);
    }

    @NonNull
    public String getText() {
        return mText;
    }

    @DrawableRes
    public int getIconResId() {
        switch (this) {
            case AMERICAN_EXPRESS:
                return R.drawable.ic_cc_amex_small;
            case ANDROID_PAY:
                return R.drawable.ic_android;
            case DISCOVER:
                return R.drawable.ic_cc_discover_small;
            case JCB:
                return R.drawable.ic_cc_jcb_small;
            case MASTER_CARD:
                return R.drawable.ic_cc_master_card_small;
            case VISA:
                return R.drawable.ic_cc_visa_small;
            case VISA_DEBIT:
                return R.drawable.ic_cc_visa_debit_small;
        }

        return R.drawable.ic_cc_unknown_small;
    }

}
