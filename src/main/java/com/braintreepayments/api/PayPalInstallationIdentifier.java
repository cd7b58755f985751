/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.braintreepayments.api;

class PayPalInstallationIdentifier {
}
