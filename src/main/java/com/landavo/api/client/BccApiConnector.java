/*
 * Performs one HTTP exchange per call(). The request is built from state set beforehand through
 * the setters: content types, timeouts, header, query parameters and JSON body. On a 2xx status
 * the reply goes into result; on any other status it goes into responseMsg. Parameters and body
 * last for one call only and are cleared in a finally block, while the header, content types and
 * timeouts carry over to later calls. Callers set up state, call call(), then read getResult() or
 * getResponseMsg() for that same call, so setup and call() for two requests must not interleave on
 * one connector.
 */
package com.landavo.api.client;

import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.ro.BccApiHeader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call at a time to the server: the URL is the server address, the resource and the
 * path, then the query parameters. The header's fields go on the request as headers of the same
 * names, and a JSON body is sent when one is set. Parameters and body are cleared after each call.
 */
public class BccApiConnector {

    private final String serverUrl;
    private BaseContentType requestContentType = BaseContentType.DEFAULT;
    private BaseContentType responseContentType = BaseContentType.DEFAULT;
    private int readTimeOut = 30000;
    private int connectTimeOut = 30000;
    /**
     * Insertion-ordered, so parameters appear in the query in the order they were added; adding a
     * name twice keeps its first position with the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private JSONObject jsonObject;
    private BccApiHeader header;
    private String result = "";
    private String responseMsg = "";

    public BccApiConnector(String serverUrl) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    public void setRequestContentType(BaseContentType type) {
        requestContentType = type;
    }

    public void setResponseContentType(BaseContentType type) {
        responseContentType = type;
    }

    public void setReadTimeOut(int milliseconds) {
        readTimeOut = milliseconds;
    }

    public void setConnectTimeOut(int milliseconds) {
        connectTimeOut = milliseconds;
    }

    public void setJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void setHeader(BccApiHeader header) {
        this.header = header;
    }

    /**
     * String.valueOf turns any value into text: true gives "true", 1.5 gives "1.5", and null gives
     * the text "null".
     */
    public void addParam(String name, Object value) {
        params.put(name, String.valueOf(value));
    }

    /** The body of the last successful reply. */
    public String getResult() {
        return result;
    }

    /** The server's message of the last failed reply, "" when it gave none. */
    public String getResponseMsg() {
        return responseMsg;
    }

    public int call(BaseHttpMethod method, String resource, String path) throws IOException {
        // Reset before the connection is opened, so the getters never show an earlier call's
        // reply, even when this call throws.
        result = "";
        responseMsg = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + resource + "/" + path + query()).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeOut);
            connection.setReadTimeout(readTimeOut);
            connection.setRequestProperty("Content-Type", requestContentType.value);
            connection.setRequestProperty("Accept", responseContentType.value);
            addHeaders(connection);
            // A body is written only for methods other than GET; a body set before a GET is
            // dropped unsent by the finally block.
            if (jsonObject != null && method != BaseHttpMethod.GET) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 count as success; any other code has its error stream turned into
            // responseMsg by message().
            if (code >= HttpURLConnection.HTTP_OK && code <= 299) {
                result = read(connection.getInputStream());
            } else {
                responseMsg = message(read(connection.getErrorStream()));
            }
            return code;
        } finally {
            // Runs after success, failure and exceptions alike, so parameters and body added for
            // this call cannot carry into the next one.
            params.clear();
            jsonObject = null;
            connection.disconnect();
        }
    }

    private String query() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first parameter opens with "?" and later ones with "&". Names and values are
            // form-encoded as UTF-8, so a space becomes "+".
            query.append(query.length() == 0 ? "?" : "&")
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private void addHeaders(HttpURLConnection connection) {
        // Without a header, no custom headers are set. With one, null fields are skipped rather
        // than sent empty.
        if (header == null) {
            return;
        }
        String[][] fields = {
                {"ApplicationKey", header.applicationKey}, {"Username", header.username},
                {"Password", header.password}, {"AppVersion", header.appVersion},
                {"DeviceId", header.deviceId}, {"OsVersion", header.osVersion},
                {"NotificationPushId", header.notificationPushId}, {"ApiVersion", header.apiVersion},
                {"State", header.state}};
        for (String[] field : fields) {
            if (field[1] != null) {
                connection.setRequestProperty(field[0], field[1]);
            }
        }
    }

    /** The "message" of a JSON error body, or the body's text. */
    private static String message(String body) {
        // Example: {"message":" Not found "} gives "Not found", and a JSON object without
        // "message" gives the whole body trimmed. Plain text or an empty body fails parsing and is
        // returned trimmed. An empty body therefore yields "", which failed() turns into an "Error
        // <code>" exception.
        try {
            return new JSONObject(body).optString("message", body).trim();
        } catch (JSONException e) {
            return body.trim();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body; returning "" here lets
        // message() and failed() handle that case.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads until read returns -1. The bytes are decoded as UTF-8 once, at the end, so
            // multi-byte characters split across reads stay intact.
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
