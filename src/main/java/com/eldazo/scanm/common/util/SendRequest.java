/*
 * Runs a form POST on a thread of its own and turns the JSON reply into plain Java collections.
 * The caller builds it with a URL, parameters and optional headers, calls start() and then join()
 * before reading getResult(). Only the worker thread ever writes result, and join() makes that
 * write visible to the caller. Nested objects and arrays are converted recursively through toMap
 * and toJava.
 */
package com.eldazo.scanm.common.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Posts the parameters as a form to the URL on its own thread and parses the JSON reply. After
 * join(), getResult() holds the reply as HashMaps, ArrayLists, Strings, Integers (other numbers
 * as Long or Double) and nulls, or null when the request or the parse failed.
 */
public class SendRequest extends Thread {

    private final String url;
    private final HashMap<String, Object> params;
    private final HashMap<String, String> requestProperties;
    /**
     * Stays null on every failure: a non-200 status, a network error or a reply that can't be
     * parsed.
     */
    private HashMap<String, Object> result = null;

    public SendRequest(String url, HashMap<String, Object> params) {
        // Sends no extra headers. A new empty map is made for each instance.
        this(url, params, new HashMap<String, String>());
    }

    public SendRequest(String url, HashMap<String, Object> params, HashMap<String, String> requestProperties) {
        this.url = url;
        this.params = params;
        this.requestProperties = requestProperties;
    }

    public HashMap<String, Object> getResult() {
        return result;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Keys and values are URL-encoded in UTF-8 and joined with "&", so {q: "a b", n: 2}
            // gives "q=a+b&n=2", in HashMap order. A null value is sent as empty, e.g. "q=".
            for (Map.Entry<String, Object> param : params.entrySet()) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(StringUtil.getString(param.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so an entry in requestProperties can replace it.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                conn.setRequestProperty(property.getKey(), property.getValue());
            }
            // Writing the body sends the request, and getResponseCode below then waits for the
            // reply.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 reply leaves result null and logs nothing.
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            result = toMap(new JSONObject(reply.toString("UTF-8")));
        } catch (Exception e) {
            Log.e("SendRequest", url + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies every key of the object and converts each value through toJava.
     */
    private static HashMap<String, Object> toMap(JSONObject json) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    /**
     * Recurses into objects and arrays. A reply of {"a":[1,{"b":null}]} becomes a map whose "a" is
     * a list holding 1 and a map with b mapped to null.
     */
    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null. Strings, booleans and numbers pass through as the
        // parser made them.
        return value == JSONObject.NULL ? null : value;
    }
}
