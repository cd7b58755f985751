/*
 * Renders a transaction as the SOAP request the connection service posts. toXml writes the
 * security header, then the body's merchant fields, the optional billTo and card blocks, and the
 * encryptPaymentDataService element. Every value passes through escape, and element drops null
 * values, so optional data leaves no tag at all.
 */
package com.selmezo.inappsdk.connectors.inapp.envelopes;

import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionObject;
import com.selmezo.inappsdk.datamodel.transaction.fields.SDKBillTo;
import com.selmezo.inappsdk.datamodel.transaction.fields.SDKCardData;

import java.io.Serializable;

/**
 * The encryption request as sent to the gateway: a SOAP envelope whose security header carries
 * the merchant id and the message signature (a password digest made by the merchant's server),
 * and whose body holds the transaction.
 */
public class InAppEncryptEnvelope implements Serializable {

    /**
     * Must be non-null, since toXml reads it without a check.
     */
    private final SDKTransactionObject transactionObject;
    private final String messageSignature;
    private final String merchantId;

    public InAppEncryptEnvelope(SDKTransactionObject transactionObject, String messageSignature, String merchantId) {
        this.transactionObject = transactionObject;
        this.messageSignature = messageSignature;
        this.merchantId = merchantId;
    }

    public SDKTransactionObject getTransactionObject() {
        return transactionObject;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                .append("<soapenv:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">")
                .append("<wsse:UsernameToken>");
        // A null merchant id leaves out both this Username element and the merchantID element in
        // the body.
        element(xml, "wsse:Username", merchantId);
        // The password element is always written; a null signature gives an empty one.
        xml.append("<wsse:Password Type=\"PasswordDigest\">").append(escape(messageSignature)).append("</wsse:Password>")
                .append("</wsse:UsernameToken></wsse:Security></soapenv:Header>")
                .append("<soapenv:Body><requestMessage>");
        element(xml, "merchantID", merchantId);
        element(xml, "merchantReferenceCode", transactionObject.getMerchantReferenceCode());
        SDKBillTo billTo = transactionObject.getBillTo();
        if (billTo != null) {
            // The block is written whenever the billTo object exists, so a billTo with both names
            // null gives an empty <billTo></billTo>.
            xml.append("<billTo>");
            element(xml, "firstName", billTo.getFirstName());
            element(xml, "lastName", billTo.getLastName());
            xml.append("</billTo>");
        }
        SDKCardData card = transactionObject.getCardData();
        // Card fields follow in a fixed order: number, expiry month, expiry year, security code. A
        // missing security code leaves out only its own tag.
        if (card != null) {
            xml.append("<card>");
            element(xml, "accountNumber", card.getAccountNumber());
            element(xml, "expirationMonth", card.getExpirationMonth());
            element(xml, "expirationYear", card.getExpirationYear());
            element(xml, "cvNumber", card.getCvNumber());
            xml.append("</card>");
        }
        xml.append("<encryptPaymentDataService run=\"true\"/>")
                .append("</requestMessage></soapenv:Body></soapenv:Envelope>");
        return xml.toString();
    }

    // A null value leaves its element out.
    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added after it are not escaped again:
        // "A&B<C" becomes "A&amp;B&lt;C".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
