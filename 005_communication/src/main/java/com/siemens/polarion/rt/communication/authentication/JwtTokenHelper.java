/*
 * Builds and checks HS256-signed JSON web tokens for calls between Polarion and the RT server,
 * keyed by a shared secret from configuration. createTokenString base64url-encodes a fixed header
 * and a payload that carries an expiry time and the Polarion base URL as issuer. It signs
 * "header.payload" with HMAC-SHA256 and prefixes "Bearer ". isAuthorized reverses this: it strips
 * the prefix, requires three dot-separated parts, recomputes and compares the signature, then
 * decodes the payload to check the expiry and the issuer.
 */
package com.siemens.polarion.rt.communication.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.polarion.core.config.Configuration;
import com.polarion.core.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for creating and validating Json web token for Polarion.
 */
public class JwtTokenHelper {

    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_JSON = "{\n" + "\"typ\":\"JWT\", \"alg\":\"HS256\"\n" + "}";
    public static final String REQUEST_HEADER_BEARER_VALUE = "Bearer ";

    private static final String ALGORITHM_NAME = "HmacSHA256";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String EXPIRATION_KEY = "exp";
    private static final String ISSUER_KEY = "iss";

    private static final String PAYLOAD_JSON_FORMAT = "{\n" + "\"sub\":\"Polarion Auth\", " + "\"exp\":%s\n" + ", \"iss\":\"%s\"}";
    private static final Logger log = Logger.getLogger(JwtTokenHelper.class);

    /**
     * Read once in the constructor, so a changed secret only affects helpers created afterwards;
     * it keys both signing and verification.
     */
    private final String sharedSecret;

    public JwtTokenHelper() {
        sharedSecret = Configuration.getInstance().rt().sharedSecret();
    }

    /**
     * @return complete "Bearer $jwt-token" string to be used as the Authorization request header value
     */
    @NotNull
    public String createTokenString() {
        // Order matters: the signature is computed over the first two segments joined by a dot,
        // before the third segment is appended.
        List<String> segments = new ArrayList<>();
        try {
            segments.add(encodedHeader());
            segments.add(encodedPayload());
            segments.add(base64UrlEncode(signHmac(joinByDot(segments))));
            return REQUEST_HEADER_BEARER_VALUE + joinByDot(segments);
        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked, so the caller gets no token and no
            // partial string.
            log.error("Unable to create authorization token:", e);
            throw new RuntimeException(e.getCause());
        }
    }

    @NotNull
    private String encodedHeader() throws UnsupportedEncodingException {
        return base64UrlEncode(HEADER_JSON.getBytes(UTF8.name()));
    }

    @NotNull
    private String encodedPayload() throws IOException {
        return base64UrlEncode(getPayload().getBytes(UTF8.name()));
    }

    @NotNull
    private String getPayload() {
        // Example: with a lifetime of 60000 and a current time of 1000000 ms, exp becomes 1060000,
        // in absolute epoch milliseconds, which isExpired compares directly against
        // System.currentTimeMillis. iss is the base URL inserted as is into the JSON text.
        return String.format(PAYLOAD_JSON_FORMAT, getExpirationDate(), baseUrl());
    }

    @NotNull
    private String baseUrl() {
        return Configuration.getInstance().getBaseURL().toString();
    }

    private long getExpirationDate() {
        return System.currentTimeMillis() + Configuration.getInstance().rt().tokenLifeTime();
    }

    private byte[] signHmac(@NotNull String msg) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(ALGORITHM_NAME);
        mac.init(new SecretKeySpec(sharedSecret.getBytes(UTF8), ALGORITHM_NAME));
        return mac.doFinal(msg.getBytes());
    }

    @NotNull
    private String base64UrlEncode(byte[] bytes) {
        // The URL-safe alphabet is used without '=' padding, so no segment contains a dot that
        // would break splitByDot.
        return new String(Base64.encodeBase64URLSafe(bytes));
    }

    private byte[] base64Decode(@NotNull String encoded) {
        return new Base64(true).decode(encoded);
    }

    private boolean isSignatureValid(@NotNull String[] pieces) {
        try {
            // Recomputes the signature over the received header and payload text exactly as sent,
            // so a change to either part changes the expected signature.
            byte[] sig = signHmac(pieces[0] + "." + pieces[1]);
            // MessageDigest.isEqual takes the same time regardless of where the arrays first
            // differ.
            if (!MessageDigest.isEqual(sig, base64Decode(pieces[2]))) {
                return false;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            log.error(e);
            return false;
        }

        return true;
    }

    @NotNull
    private String decodePayload(@NotNull String encodedPayload) throws UnsupportedEncodingException {
        return new String(base64Decode(encodedPayload), UTF8.name());
    }

    private long extractExpirationDate(@NotNull String decodedPayload) throws JsonProcessingException, IOException {
        JsonNode expirationDate = extractKey(decodedPayload, EXPIRATION_KEY);
        // A missing exp yields -1, which isExpired treats as already past.
        return expirationDate != null ? expirationDate.asLong() : -1;
    }

    @Nullable
    private String extractIssuer(@NotNull String decodedPayload) throws JsonProcessingException, IOException {
        JsonNode issuer = extractKey(decodedPayload, ISSUER_KEY);
        return issuer != null ? issuer.asText() : null;
    }

    @Nullable
    private JsonNode extractKey(@NotNull String decodedPayload, @NotNull String key)
            throws JsonProcessingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // findValue searches the whole tree and returns the first match, so a key nested inside
        // another object is also found.
        return mapper.readTree(decodedPayload).findValue(key);
    }

    private boolean isExpired(long expirationDate) {
        if (System.currentTimeMillis() >= expirationDate) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isExpired(@NotNull String encodedPayload) {
        try {
            String decodedPayload = decodePayload(encodedPayload);
            long expirationDate = extractExpirationDate(decodedPayload);
            return isExpired(expirationDate);
        } catch (IOException e) {
            log.error(e);
            return true;
        }
    }

    public boolean isAuthorized(@NotNull String authorizationToken) {
        if (authorizationToken.contains(REQUEST_HEADER_BEARER_VALUE)) {
            // The token is taken as everything after the first seven characters, the length of
            // "Bearer ", so the value is expected to start with that prefix.
            String jwtToken = authorizationToken.substring(REQUEST_HEADER_BEARER_VALUE.length());
            if (isValidToken(jwtToken)) {
                String[] pieces = splitByDot(jwtToken);
                // The checks short-circuit in order: a bad signature stops before the payload is
                // decoded, and the issuer is checked only for unexpired tokens.
                if (isSignatureValid(pieces) && !isExpired(pieces[1]) && isValidIssuer(pieces[1])) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isValidToken(@NotNull String jwtToken) {
        // String.split drops trailing empty strings, so "a.b." gives two parts and is rejected,
        // while "a.b.c.d" gives four and is also rejected.
        return splitByDot(jwtToken).length == 3 ? true : false;
    }

    @NotNull
    private String joinByDot(@NotNull List<String> segments) {
        return String.join(".", segments);
    }

    private String[] splitByDot(@NotNull String str) {
        return str.split("\\.");
    }

    private boolean isValidIssuer(@NotNull String encodedPayload) {
        try {
            String issuer = extractIssuer(decodePayload(encodedPayload));
            return issuer != null && isExpectedIssuer(issuer) ? true : false;
        } catch (IOException e) {
            log.error(e);
            return false;
        }
    }

    private boolean isExpectedIssuer(@NotNull String issuer) {
        String configured = Configuration.getInstance().rt().polarionUrl();
        // If no Polarion URL is configured, a node that starts its own RT server falls back to its
        // own base URL; otherwise every issuer is rejected.
        if (configured == null && Configuration.getInstance().rt().startRtServer()) {
            configured = baseUrl();
        }
        // Trailing slashes are removed on both sides, so an issuer ending in "/polarion/" matches
        // a configured value ending in "/polarion".
        return configured != null && StringUtils.removeSlashAtEnd(issuer).equals(StringUtils.removeSlashAtEnd(configured)) ? true
                : false;
    }
}
