package com.zentano.dealtracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to the deal server. Called from background threads; the reply body goes to
 * new JSONObject(...) in the callers.
 */
public class RequestHandler {

    /**
     * Sends params as an x-www-form-urlencoded UTF-8 POST and returns the reply body, or "" when
     * the request fails. A null value is sent empty.
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            // HashMap order is unspecified, so the fields can appear in the body in any order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // '&' goes only between pairs. Empty params give an empty body.
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Form encoding turns spaces into '+', so "a b&c" is sent as "a+b%26c".
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // A timeout throws an IOException, which ends in "" like any other failure.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream finishes the body before getResponseCode waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 gives "" and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder reply = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so "{\n\"a\":1}" comes back as "{\"a\":1}".
                    reply.append(line);
                }
            }
            return reply.toString();
        } catch (IOException e) {
            return "";
        }
    }
}
