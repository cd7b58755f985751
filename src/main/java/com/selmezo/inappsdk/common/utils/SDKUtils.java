/*
 * Holds static helpers for reformatting UTC timestamps and for opening HTTPS connections. The
 * connection helper builds an in-memory key store from the ".cer" files under the "certificates"
 * asset folder, read through SDKCore's context. It then uses that store as the only trust source
 * for a TLS socket factory and returns a configured connection that is not yet connected.
 */
package com.selmezo.inappsdk.common.utils;

import com.selmezo.inappsdk.common.SDKCore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@SuppressWarnings("unused")
public class SDKUtils {

    /**
     * Parses the input with the fixed UTC pattern and prints it with formatString; any input that
     * does not match the pattern comes back unchanged.
     */
    private static String formatUtcDate(String date, String formatString) {

        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // The 'Z' is a quoted literal, so the input must end in the letter Z and carry no numeric
        // offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(utcTimeZone);
        GregorianCalendar calendar = new GregorianCalendar(utcTimeZone);
        try {
            calendar.setTime(sdf.parse(date));

            java.util.Date dateAsDate = new Date(calendar.getTime().getTime());
            // This formatter keeps the device's default time zone and locale, so the printed day
            // or time is local rather than UTC.
            SimpleDateFormat formatter = new SimpleDateFormat(formatString);
            date = formatter.format(dateAsDate);
        } catch (ParseException e) {
            // unparseable input is returned unchanged
        }

        return date;
    }

    public static String formatDate(String date) {
        return formatUtcDate(date, "yyyy-MM-dd");
    }

    public static String formatTime(String date) {
        // "hh:mm a" gives a 12-hour clock with an AM/PM marker; with a UTC device zone, 13:05:00Z
        // prints as 01:05 PM.
        return formatUtcDate(date, "hh:mm a");
    }

    // Opens an HTTPS connection that trusts the certificates bundled in the assets.
    public static HttpsURLConnection openTrustedConnection(String urlString, String requestMethod, boolean isDoOutput) throws IOException {

        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        SSLSocketFactory socketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must happen before any
            // entries can be added.
            keyStore.load(null, null);
            // The counter gives each certificate its own alias "0", "1" and so on; reusing one
            // alias would overwrite the earlier entry.
            int i = 0;
            List<String> certificateFiles = listCertificateAssets();
            for (String certificateFile : certificateFiles) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Needs SDKCore's context to be set; otherwise the exception lands in the outer
                // catch.
                InputStream caInput = new BufferedInputStream(SDKCore.getContextRef().get()
                        .getAssets()
                        .open(certificateFile));
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    // Closing in finally releases the asset stream even when the certificate
                    // cannot be parsed.
                    caInput.close();
                }
                keyStore.setCertificateEntry(String.valueOf(i), ca);
                i++;
            }
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The store holds only the bundled certificates, so servers that do not chain to one
            // of them fail the handshake.
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // selects the default.
            context.init(null, tmf.getTrustManagers(), null);
            socketFactory = context.getSocketFactory();
        } catch (Exception e) {
            // the socket factory stays null
        }

        connection.setSSLSocketFactory(socketFactory);

        connection.setRequestMethod(requestMethod);
        // Timeouts are in milliseconds: 10 s to connect, 30 s per read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // doOutput must be true for the caller to write a request body, such as for POST.
        connection.setDoOutput(isDoOutput);
        connection.setDoInput(true);

        // Returned unconnected; the first write, read or connect call by the caller opens it.
        return connection;
    }

    // Lists the .cer files in the "certificates" asset folder.
    private static List<String> listCertificateAssets() {
        ArrayList<String> assets = new ArrayList<String>();

        try {
            // Only IOException is caught here; on that error the returned list is empty, and the
            // key store then stays empty.
            String[] files = SDKCore.getContextRef().get().getAssets().list("certificates");
            for (String file : files) {
                // The suffix check is case-sensitive, so a file ending in ".CER" is skipped.
                if (file.endsWith(".cer")) {
                    // Asset list names are relative to the folder, so the prefix is needed for
                    // open().
                    assets.add("certificates/" + file);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return assets;
    }
}
