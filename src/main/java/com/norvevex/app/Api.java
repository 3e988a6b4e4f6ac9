/*
 * Sends a GET, or a POST with a JSON body, to one fixed server. Unless it throws, it returns a
 * JSON object that carries a code field. request picks the method by whether a body is given,
 * reads the success or error stream, and parses the text. Every call blocks, so callers must run
 * it off the main thread.
 */
package com.norvevex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 新页面共用的网络小工具：在子线程里调用，返回服务器的 JSON（出错时也读 error 流，拿到 code / message） */
public class Api {

    public static final String BASE_URL = "https://app-server.example";

    public static JSONObject getJson(String path) throws Exception {
        return request(path, null);
    }

    public static JSONObject postJson(String path, JSONObject body) throws Exception {
        return request(path, body);
    }

    private static JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
            }
            int code = conn.getResponseCode();
            // Replies with status 400 and above come on the error stream, which may be null; the
            // body then stays empty.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    // readLine drops the line breaks, which is harmless for JSON text.
                    String s; while ((s = br.readLine()) != null) sb.append(s);
                }
            }
            // An empty body becomes an empty object so callers still get one. The HTTP status is
            // added as code only when the server sent none; for example, an empty 500 reply yields
            // a code of 500.
            JSONObject json = sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
            if (!json.has("code")) json.put("code", code);
            return json;
        } finally {
            conn.disconnect();
        }
    }
}
