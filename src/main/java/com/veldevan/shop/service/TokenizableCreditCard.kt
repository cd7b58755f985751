/*
 * Combines one ICreditCard and one IProfileAddress into a single object that implements both
 * interfaces, so callers needing card and address together can take one value. Each property is a
 * getter that reads the wrapped object on every access, so later changes in either object show
 * through. Nothing is copied, checked or defaulted, and null values pass through unchanged.
 */
package com.veldevan.shop.service

import com.veldevan.shop.model.CreditCardType
import com.veldevan.shop.model.ICreditCard
import com.veldevan.shop.model.IProfileAddress

/**
 * a viewmodel that exposes a credit card together with an address:
 *  - card fields are taken from the ICreditCard
 *  - address fields are taken from the IProfileAddress
 */
class TokenizableCreditCard(private val profileAddress: IProfileAddress, private val creditCard: ICreditCard) :
    ICreditCard, IProfileAddress {
    override val cardNumber: String?
        get() = creditCard.cardNumber

    override val cardType: CreditCardType?
        get() = creditCard.cardType

    override val expiryDate: String?
        get() = creditCard.expiryDate

    override val issuer: String?
        get() = creditCard.issuer

    override val city: String?
        get() = profileAddress.city

    override val countryCode: String?
        get() = profileAddress.countryCode

    override val firstName: String?
        get() = profileAddress.firstName

    override val lastName: String?
        get() = profileAddress.lastName

    override val nickName: String?
        get() = profileAddress.nickName

    override val postalCode: String?
        get() = profileAddress.postalCode

    override val state: String?
        get() = profileAddress.state

    override val addressLine1: String?
        get() = profileAddress.addressLine1

    override val addressLine2: String?
        get() = profileAddress.addressLine2

    /**
     * The holder name comes from the card, not from the address's first and last names.
     */
    override val holderName: String?
        get() = creditCard.holderName

    override val addressLine3: String?
        get() = profileAddress.addressLine3

    /**
     * Read live from the card on each access, like the other card fields.
     */
    override val securityCode: String?
        get() = creditCard.securityCode
}
