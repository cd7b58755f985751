/*
 * Posts an envelope to the gateway on a new thread and reports the outcome through a
 * ResultReceiver. send writes the envelope as UTF-8 XML, reads the reply body and picks four
 * elements out of it with element. Any exception along the way, including a status other than 200,
 * becomes an error result carrying the exception's message.
 */
package com.selmezo.inappsdk.connectors.inapp;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selmezo.inappsdk.common.error.SDKInternalError;
import com.selmezo.inappsdk.connectors.inapp.envelopes.InAppEncryptEnvelope;
import com.selmezo.inappsdk.datamodel.response.SDKGatewayResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends an envelope to the gateway of the client's environment off the calling thread and hands
 * the reply to the receiver: 100 with the parsed response, 200 with an error.
 */
class InAppConnectionService {

    static final int RESULT_RESPONSE = 100;
    static final int RESULT_ERROR = 200;

    private InAppConnectionService() {
    }

    static void startTransaction(Context context, final InAppEncryptEnvelope envelope, final ResultReceiver receiver) {
        // Read on the caller's thread before the worker starts, so a client built with another
        // environment while the request runs does not change where it goes.
        final String gatewayUrl = InAppSDKApiClient.getGatewayUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                try {
                    result.putParcelable("SERVICE_RESULT_RESPONSE_KEY", send(gatewayUrl, envelope));
                    receiver.send(RESULT_RESPONSE, result);
                } catch (Exception e) {
                    // For example, a reply with status 500 arrives here with the message "Gateway
                    // answered HTTP 500". An exception without a message gives an error whose
                    // message is null.
                    result.putSerializable("SERVICE_RESULT_ERROR_KEY", new SDKInternalError(e.getMessage()));
                    receiver.send(RESULT_ERROR, result);
                }
            }
        }, "InAppConnectionService").start();
    }

    private static SDKGatewayResponse send(String gatewayUrl, InAppEncryptEnvelope envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(gatewayUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Both timeouts are in milliseconds: 10 s to connect and 30 s of waiting between
            // reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null; a missing
            // stream counts as an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            // Only 200 succeeds. Any other code, such as 201 or 204, throws after the body has
            // been read.
            if (code != 200) {
                throw new IllegalStateException("Gateway answered HTTP " + code);
            }
            return new SDKGatewayResponse(element(body, "decision"), element(body, "reasonCode"),
                    element(body, "requestID"), element(body, "data"));
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    // The text of the first element with this local name, whatever its namespace prefix.
    private static String element(String xml, String name) {
        // Matches only elements without attributes and with plain text inside.
        // "<c:decision>ACCEPT</c:decision>" gives ACCEPT, while an element with attributes or
        // child tags gives null, as does a missing one.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
