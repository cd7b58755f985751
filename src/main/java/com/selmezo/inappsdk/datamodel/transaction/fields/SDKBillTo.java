/*
 * Holds an optional first and last name, set through a builder with no required fields. The
 * envelope writes each non-null name into its billTo element and leaves out null ones.
 */
package com.selmezo.inappsdk.datamodel.transaction.fields;

import java.io.Serializable;

/**
 * The name the card is billed to.
 */
public class SDKBillTo implements Serializable {

    private final String firstName;
    private final String lastName;

    /**
     * Copies the builder's values, so later builder calls do not change an object already built.
     */
    private SDKBillTo(Builder builder) {
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static class Builder {
        private String firstName;
        private String lastName;

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public SDKBillTo build() {
            return new SDKBillTo(this);
        }
    }
}
