/*
 * Runs one HTTP request off the main thread, parses the JSON reply with Gson into the response
 * class and reports back on the main thread. Fluent setters choose the verb, parameters, headers,
 * timeout and extra deserializers before the task is executed. doInBackground validates, builds a
 * Gson, calls doHTTPRequest, hands the raw text to the preprocessor, parses it and hands the
 * parsed object to the postprocessor. Every failure goes through logError, which keeps the first
 * message in the error field, and onPostExecute uses that field and the parsed result to choose
 * the callback method.
 */
package com.fennolio.amilib.json;

import android.os.AsyncTask;
import android.util.Log;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponsePostprocessor;
import com.fennolio.amilib.json.interfaces.JsonResponsePreprocessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * <p>
 *     Asynchronous JSON HTTP request and parser based on Gson
 * </p>
 * This task is to handle all requests for JSON content asynchronously.
 * It uses Gson for JSON parsing and has support for DeserializerTypeAdapter and DateTypeAdapter
 * Implement the following two callbacks provided by the library to handle responses:
 * {@link JsonResponseCallback} and {@link JsonResponsePostprocessor}
 **/
public class JsonTask<T> extends AsyncTask<Void, Void, T> {
    /**
     * Only GET and DELETE use the query map, and POST and PUT send the JSON body.
     */
    public enum HttpMethod {
        GET, POST, DELETE, PUT
    }
    /**
     * Registered for Date by initGson when set, so it only affects parsing of the response, not
     * the request body.
     */
    private JsonDeserializer<Date> dateDeserializer;
    private ArrayList<DeserializerWrapper> deserializerList;
    private static final String TAG = "JsonTask";
    private String targetUrl;
    private Class<?> responseType;
    private JsonResponsePostprocessor<T> postProcessor;
    private JsonResponsePreprocessor preProcessor;
    private JsonResponseCallback<T> callback;
    private String authHeader;
    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    private int timeout = 15000;
    /**
     * When true, messages go to Logcat and connection caching is turned off; it never changes the
     * result.
     */
    private boolean debugMode = false;
    private HttpMethod method = HttpMethod.GET;
    /**
     * The first error recorded during the run; later errors are logged but do not replace it.
     */
    private Exception error;
    /**
     * Query parameters for GET and DELETE; paramsObject is the JSON body for POST and PUT. Each
     * verb setter assigns only its own field, so a value set earlier through another setter stays
     * and still counts for hasParams and paramsEqual.
     */
    private Map<String, String> parameters;
    private JsonObject paramsObject;

    /**
     * Without a later verb setter the request is a GET with no query string.
     */
    public JsonTask(String url, Class<?> classOfResponseType, JsonResponseCallback<T> myJsonResponseCallback) {
        this.targetUrl = url;
        this.responseType = classOfResponseType;
        this.callback = myJsonResponseCallback;
    }

    public JsonTask<T> setPostprocessor(JsonResponsePostprocessor<T> myJsonResponsePostprocessor) {
        this.postProcessor = myJsonResponsePostprocessor;
        return this;

    }

    public JsonTask<T> setPreprocessor(JsonResponsePreprocessor prep) {
        this.preProcessor = prep;
        return this;
    }

    public JsonTask<T> setCallback(JsonResponseCallback<T> customCallback) {
        this.callback = customCallback;
        return this;
    }

    public JsonTask<T> setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
        return this;
    }

    public JsonTask<T> setTimeout(int ms) {
        this.timeout = ms;
        return this;
    }

    public JsonTask<T> setPutMethod(JsonObject params) {
        this.paramsObject = params;
        this.method = HttpMethod.PUT;
        return this;
    }

    public JsonTask<T> setPostMethod(JsonObject params) {
        this.paramsObject = params;
        this.method = HttpMethod.POST;
        return this;
    }

    public JsonTask<T> setGetMethod(Map<String, String> params) {
        this.parameters = params;
        this.method = HttpMethod.GET;
        return this;
    }

    public JsonTask<T> setDeleteMethod(Map<String, String> params) {
        this.parameters = params;
        method = HttpMethod.DELETE;
        return this;
    }

    public JsonTask<T> setDateDeserializer(JsonDeserializer<Date> deserializer) {
        this.dateDeserializer = deserializer;
        return this;
    }

    public JsonTask<T> addCustomDeserializer(JsonDeserializer deserializer, Type type) {
        if (deserializerList == null) {
            deserializerList = new ArrayList<>();
        }
        deserializerList.add(new DeserializerWrapper(deserializer, type));
        return this;
    }

    /**
     * A new Gson is built for each run, holding the date deserializer first and then each custom
     * pair in the order it was added.
     */
    private Gson initGson() {
        GsonBuilder builder = new GsonBuilder();
        if (dateDeserializer != null) {
            builder.registerTypeAdapter(Date.class, dateDeserializer);
        }
        if (deserializerList != null && deserializerList.size() > 0) {
            for (DeserializerWrapper next : deserializerList) {
                builder.registerTypeAdapter(next.getDeserializerType(), next.getDeserizlier());
            }
        }
        return builder.create();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected T doInBackground(Void... params) {
        if (!validateParams()) {
            return null;
        }
        Gson gson = initGson();

        log(targetUrl);
        // For GET and DELETE this also appends the query string to targetUrl itself.
        String jsonString = doHTTPRequest();
        if (jsonString != null) {
            log(jsonString);
        }
        // The preprocessor is called even when the request failed, and then receives null.
        if (preProcessor != null) {
            performPresprocessing(jsonString);
        }
        T returnedObject = null;

        if (jsonString != null) {
            returnedObject = parseJson(gson, jsonString);
        }
        // Also called with null when the request or the parsing failed.
        if (postProcessor != null) {
            performPostprocessing(returnedObject);
        }

        return returnedObject;
    }

    private void performPostprocessing(T obj) {
        postProcessor.performPostprocessing(obj);
    }

    private void performPresprocessing(String response) {
        preProcessor.performPreprocessing(response);
    }

    @SuppressWarnings("unchecked")
    private T parseJson(Gson gson, String jsonString) {
        try {
            // For an empty reply Gson returns null without throwing, so no error is recorded and
            // onPostExecute still calls onErrorReceived, with a null error.
            return (T) gson.fromJson(jsonString, responseType);
        } catch (Exception e) {
            logError("Error parsing JSON: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fails on the first missing value and records only that message; a null return makes
     * doInBackground return null.
     */
    private boolean validateParams() {
        if (targetUrl == null) {
            logError("Url is null");
            return false;
        }
        if (responseType == null) {
            logError("response type (class) is null");
            return false;
        }
        if (method == null) {
            logError("no HTTP method selected!");
            return false;
        }
        return true;
    }

    private void log(String msg) {
        if (isDebugMode()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Errors are recorded whether or not debug mode is on; only the Logcat output depends on it.
     */
    private void logError(String msg) {
        if (error == null) {
            error = new Exception(msg);
        }

        if (isDebugMode()) {
            Log.w(TAG, msg);
        }
    }

    private String getParametersAsQueryString() {
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        // With {a=1, b=2} this builds "?a=1&b=2&" and then drops the trailing "&". Values are
        // URL-encoded as UTF-8, keys are not, and the order follows the map's iteration order.
        String paramsString = "?";
        for (String key : parameters.keySet()) {
            paramsString += String.format("%s=%s&", key, encodeValue(parameters.get(key)));
        }
        return paramsString.substring(0, paramsString.length() - 1);
    }

    private static String encodeValue(String value) {
        // String.valueOf turns a null value into the text "null" before encoding.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Returns the reply body, or null after recording an error for a malformed URL, a connection
     * or HTTP failure, or a failed read.
     */
    private String doHTTPRequest() {
        String response = null;
        String paramsAsQueryString = null;
        if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
            // parameters should be attached to the get request!
            paramsAsQueryString = getParametersAsQueryString();
            if (paramsAsQueryString != null) {
                targetUrl += paramsAsQueryString;
            }
        }

        URL url = null;
        try {
            url = new URL(targetUrl);
        } catch (MalformedURLException e) {
            logError("Malformed URL:" + targetUrl);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // The enum constant names match the HTTP verbs, so name() can be passed directly.
            connection.setRequestMethod(method.name());
            if (isDebugMode()) {
                connection.setUseCaches(false);
            }
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // The Authorization header is sent only when a value was set.
            connection.setRequestProperty("Accept", "json,application/json");
            if (authHeader != null) {
                connection.setRequestProperty("Authorization", authHeader);
            }

            if ((method == HttpMethod.POST || method == HttpMethod.PUT) && paramsObject != null) {
                Gson g2 = new Gson();
                String json = g2.toJson(paramsObject);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");

                // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII
                // text such as "é" counts as two bytes.
                connection.setFixedLengthStreamingMode(json.getBytes("UTF-8").length);
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(json);
                out.close();

            }
            // open connection
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // read onlineResponse as string
            response = readResponse(inputStream);

        } catch (Exception e) {
            // getInputStream throws for error status codes in HttpURLConnection, so those
            // responses end here as well.
            logError("Failed HTTP method: " + method.name() + " " + e.toString());
            return null;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * readLine drops line breaks, so a body of "{\"a\":1}" on one line and "{\"b\":2}" on the next
     * comes back as "{\"a\":1}{\"b\":2}". Whitespace between JSON tokens is not needed, so Gson
     * can still parse a normal multi-line document.
     */
    private String readResponse(InputStream inputStream) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader;
            try {
                String output;
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                try {
                    while ((output = bufferedReader.readLine()) != null) {
                        stringBuilder.append(output);
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    if (isDebugMode()) {
                        Log.e(TAG, e.getMessage());
                    }
                    bufferedReader.close();
                }
            } catch (Exception e) {
                logError("Error while reading: " + e.getMessage());
                return null;
            }
            // Reached only when a line read failed; the method then returns null.
            inputStream.close();
        } catch (Exception e) {
            logError("Error while opening input stream" + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(T parsedContent) {
        super.onPostExecute(parsedContent);
        if (callback != null) {
            if (error != null || parsedContent == null) {
                callback.onErrorReceived(error);
            }
            else {
                callback.onResponseReceived(parsedContent);
            }
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * True when either parameter field is set, even if the map is empty.
     */
    public boolean hasParams() {
        return parameters != null || paramsObject != null;
    }

    /**
     * With query parameters {a=1} on both tasks, each builds "?a=1" and the two strings are
     * compared. With no map, the two JSON bodies are serialized and compared as text, so key order
     * matters. When this task has a map, the other task's JSON body is not compared.
     */
    public boolean paramsEqual(JsonTask<T> oldTask) {
        // if both have no params, they are equal
        if (!hasParams() && !oldTask.hasParams()) {
            return true;
        }
        // query params
        if (parameters != null) {
            String queryString = getParametersAsQueryString();
            if (queryString == null) {
                return oldTask.getParametersAsQueryString() == null;
            }
            return (queryString.equals(oldTask.getParametersAsQueryString()));
        }
        // else json params
        Gson gson = new Gson();
        return (gson.toJson(paramsObject).equals(gson.toJson(oldTask.paramsObject)));
    }


}
