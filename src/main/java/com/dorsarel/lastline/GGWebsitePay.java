package com.dorsarel.lastline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * HTTP client for the project's payment website: the price, the creation of orders and
 * the query whether an order has been paid.
 *
 * An order counts as paid only when the website answers with an RSA-signed token that names
 * the order, this device and the product, and that verifies against ENTITLEMENT_KEY.
 */
final class GGWebsitePay
{
    /**
     * Paths are appended directly, so this must end with '/'.
     */
    static final String PAY_URL = "https://pay.example/lastline/pay/";

    /**
     * PAID comes only from a verified token. GONE makes the accessor forget the order.
     */
    enum State { PAID, PENDING, GONE }

    static final class Answer
    {
        final State state;
        final String detail;

        Answer(State state, String detail) {
            this.state = state;
            this.detail = detail;
        }
    }

    /** An order created by the website, with the order string to hand to AliPay. */
    static final class Order
    {
        final String number;
        final String alipayOrder;

        Order(String number, String alipayOrder) {
            this.number = number;
            this.alipayOrder = alipayOrder;
        }
    }

    // How long after its expiry a token is still accepted.
    static final long CLOCK_LEEWAY_SECONDS = 600L;

    // The public key (X.509, Base64) the website signs entitlement tokens with.
    private static final String ENTITLEMENT_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA" +
            "rTrkV6yWyNjkewqF3T3Sswp5OUjyQB329Y+M+fm0ClpT" +
            "rtNxVGvX5LETgm0U/itC0BtsdjyIk1/unCUI233XAX4/" +
            "Ljc/dIxl4hBbew2vvms0UwCRpI6PcRRH/8AZQ+UfYWeV" +
            "cFROaak90ijNcIgcv0KtgBjWi4uHf1gIy+5cKZ+/wcQI" +
            "1B+zqmmP3u6mrexRa8WsIFR+jG05fEBSGt0Hnwukx/WQ" +
            "m0roeLzGHefvryfF/lnXsdFrH2on8P1MAIL95rAmd6EW" +
            "v1g5I7bvYKl7Y/T0FGzkhELLYoGCJEHm3bV5S0WFHJWY" +
            "XcB+uUJ2C4Cb9GbMPT/kNzsumh5V9O458QIDAQAB";

    /**
     * The token's "ver" must equal this. A missing "ver" reads as -1 and is refused.
     */
    private static final int TOKEN_VERSION = 1;

    private final String baseUrl;
    private final String productId;
    private final String deviceId;

    GGWebsitePay(String baseUrl, String productId, String deviceId) {
        this.baseUrl = baseUrl;
        this.productId = productId;
        this.deviceId = deviceId;
    }

    /**
     * Asks for the current price of the product.
     *
     * @return the price in yuan, or null unless the website answers with a CNY price
     */
    String fetchPrice() throws Exception {
        JSONObject answer = request("product.php?productId=" + encode(productId), null);
        if (!answer.optBoolean("ok", false) || !"CNY".equals(answer.optString("currency"))) {
            return null;
        }
        // Example: amount "6.00" gives "¥6.00". A missing amount gives "¥" alone.
        return "\u00A5" + answer.optString("amount");
    }

    /**
     * Creates an order at the website, along with the order string to hand to AliPay.
     */
    Order createOrder() throws Exception {
        JSONObject answer = request("create_order.php",
                                    "productId=" + encode(productId)
                                    + "&deviceId=" + encode(deviceId));
        if (!answer.optBoolean("ok", false)) {
            throw new RuntimeException("the website refused the order: "
                                       + answer.optString("error", ""));
        }
        String orderNumber = answer.optString("orderNo", "");
        String alipayOrder = answer.optString("orderInfo", "");
        // Both values are needed: the number to store and query, and the string for PayTask.
        if (orderNumber.isEmpty() || alipayOrder.isEmpty()) {
            throw new RuntimeException("the website returned no order");
        }
        return new Order(orderNumber, alipayOrder);
    }

    /**
     * Asks whether the website accepts this order as paid.
     */
    Answer ask(String orderNumber) throws Exception {
        JSONObject answer = request("query_entitlement.php",
                                    "orderNo=" + encode(orderNumber)
                                    + "&deviceId=" + encode(deviceId));
        String status = answer.optString("status", "");
        if ("ok".equals(status)) {
            // nowSeconds is in seconds because "exp" is compared in seconds.
            String defect = checkToken(answer.optString("token", ""), orderNumber,
                                       deviceId, productId, System.currentTimeMillis() / 1000L);
            if (defect == null) {
                return new Answer(State.PAID, "");
            }
            // A refused token leaves the order pending.
            return new Answer(State.PENDING, "token refused: " + defect);
        }
        if ("pending".equals(status)) {
            return new Answer(State.PENDING, "not paid yet");
        }
        // Any other status means the order is gone.
        return new Answer(State.GONE, status.isEmpty() ? answer.toString() : status);
    }

    /**
     * Checks an entitlement token: Base64url payload, a dot, Base64url signature.
     *
     * @return null if the token is signed with ENTITLEMENT_KEY, not expired and names the
     *         given order, device and product; otherwise the reason why not
     */
    static String checkToken(String token, String orderNo, String deviceId,
                             String productId, long nowSeconds) {
        try {
            int separator = token.indexOf('.');
            // This refuses a missing dot, an empty payload (dot first) and an empty signature (dot
            // last).
            if (separator <= 0 || separator == token.length() - 1) {
                return "malformed";
            }
            String payload = token.substring(0, separator);

            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(ENTITLEMENT_KEY)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signature covers the Base64url text of the payload, not its decoded bytes. It is
            // checked before any claim is parsed.
            signature.update(payload.getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(token.substring(separator + 1)))) {
                return "bad signature";
            }

            JSONObject claims = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            if (claims.optInt("ver", -1) != TOKEN_VERSION) {
                return "unknown version";
            }
            // A missing "exp" reads as 0, so such a token is always expired.
            if (nowSeconds > claims.optLong("exp", 0) + CLOCK_LEEWAY_SECONDS) {
                return "expired";
            }
            if (!deviceId.equals(claims.optString("deviceId"))) {
                return "issued for another device";
            }
            if (!orderNo.equals(claims.optString("orderNo"))) {
                return "issued for another order";
            }
            if (!productId.equals(claims.optString("productId"))) {
                return "issued for another product";
            }
            return null;
        } catch (Exception exception) {
            // Bad Base64, bad JSON and key errors all become the reason, so checkToken never
            // throws.
            return exception.toString();
        }
    }

    private JSONObject request(String path, String formBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // 20 s to connect and 20 s between reads.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        if (formBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error responses are read as well, since they may carry a JSON answer.
        int statusCode = connection.getResponseCode();
        // getErrorStream may return null. The body then stays empty and the request fails below.
        InputStream in = statusCode >= 400 ? connection.getErrorStream()
                                           : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[4096];
            for (int read; (read = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, read);
            }
            in.close();
        }
        connection.disconnect();
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        // A body that is not JSON throws, so callers treat it as the website being unreachable.
        if (!text.startsWith("{")) {
            throw new RuntimeException("HTTP " + statusCode + " without JSON");
        }
        return new JSONObject(text);
    }

    private static String encode(String value) throws Exception {
        // Form encoding turns spaces into '+'.
        return URLEncoder.encode(value, "UTF-8");
    }
}
