package com.google.android.gms.identity.intents.model;

/**
 * Stand-in for play-services-identity's UserAddress (not served): an address that the Google Pay
 * sheet returns.
 */
public class UserAddress {

    private final String name;
    private final String address1;
    private final String address2;
    private final String locality;
    private final String administrativeArea;
    private final String countryCode;
    private final String postalCode;
    private final String phoneNumber;
    private final String emailAddress;

    /**
     * The constructor is public here, unlike the library's UserAddress, which has none public and
     * is built by Google Play services.
     */
    public UserAddress(String name, String address1, String address2, String locality, String administrativeArea,
                       String countryCode, String postalCode, String phoneNumber, String emailAddress) {
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.locality = locality;
        this.administrativeArea = administrativeArea;
        this.countryCode = countryCode;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
    }

    public String getName() { return name; }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2; }
    public String getLocality() { return locality; }
    public String getAdministrativeArea() { return administrativeArea; }
    public String getCountryCode() { return countryCode; }
    public String getPostalCode() { return postalCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getEmailAddress() { return emailAddress; }
}
