/*
 * Stand-in servers, shared check: not a stand-in for any outside server. Checks a request's
 * signature as the app's HmacSigner (util/HmacSigner) writes it: HMAC-SHA256 with the shared key over
 * "<method> <date> <lower-cased path and query>", base64, sent as "HMAC <hash>" in x-Authorization
 * with the date in x-Date (cost-centre form) or in Authorization and Date.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacCheck {

    private HmacCheck() {
    }

    public static boolean isSigned(StubServer.Request request, String key, boolean costCentre) throws Exception {
        String authorization = request.header(costCentre ? "x-Authorization" : "Authorization");
        String date = request.header(costCentre ? "x-Date" : "Date");
        if (key == null || authorization == null || date == null || !authorization.startsWith("HMAC ")) {
            return false;
        }
        String signed = request.method() + " " + date + " " + request.rawPathAndQuery().toLowerCase(Locale.ROOT);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        try {
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(authorization.substring("HMAC ".length()).trim()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
