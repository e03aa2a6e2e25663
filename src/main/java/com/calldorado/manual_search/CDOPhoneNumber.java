package com.calldorado.manual_search;

/**
 * A phone number to search for.
 */
public class CDOPhoneNumber {
    private final String phoneNumber;

    /**
     * The number is kept as given, null included. SearchValidator rejects null or digit-less
     * numbers.
     */
    public CDOPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
