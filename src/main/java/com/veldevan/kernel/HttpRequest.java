/*
 * Builds and runs one blocking HTTP call over HttpURLConnection, with a configurable method,
 * headers, form parameters or raw body, redirects, retries and optional download to a file. A
 * caller sets the request up through the setters, calls send or execute, and then reads the
 * status, headers and body through the getters. The private execute opens a connection, applies
 * the headers and the security service hooks, writes any body, and reads the answer through
 * readResponse. It then calls itself again for each redirect hop or retry, so the callback fires
 * once, at the end. A correlation id and the security service's config are held statically and
 * shared by all instances.
 */
package com.veldevan.kernel;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.google.gson.JsonObject;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.profiler.HttpRequestEvent;
import com.veldevan.shop.service.ProfilerService;
import com.veldevan.shop.util.UUID;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HttpRequest {

    /**
     * Fetched from the security service by the first constructor call, then kept for all later
     * instances.
     */
    private static JsonObject commonParams;
    /**
     * Shared by every request in the process. It is volatile so that a reset on one thread is seen
     * by the others, while creation goes through the synchronized getter.
     */
    private static volatile String correlationId;
    public static final class Method {
        static final String GET = "GET";
        static final String POST = "POST";
    }

    public static final class Header {
    }

    public static final class CacheControl {
    }

    public static final class Encoding {
    }

    public static final class MIMEType {
    }

    /**
     * rawValue is the word that setAuthorization puts before the credential in the Authorization
     * header.
     */
    public enum AuthenticationScheme {
        BASIC("Basic"), BEARER("Bearer");
        @NonNull
        public String rawValue;

        AuthenticationScheme(@NonNull String rawValue) {
            this.rawValue = rawValue;
        }
    }

    public interface DataHandler {
    }

    public interface HeadersHandler {
    }

    public interface UploadProgressHandler {
    }

    public interface ProgressHandler {
        /**
         * progress is the bytes read so far divided by getContentLength(), which may be an
         * estimate, so it is a fraction rather than a percentage.
         */
        void onProgress(@NonNull HttpRequest request, float progress);
    }

    public interface RedirectHandler {
        /**
         * Return true to let execute follow the Location header on its next pass, or false to stop
         * at the 3xx answer.
         */
        boolean onRedirect(@NonNull HttpRequest request, @NonNull HttpURLConnection connection) throws IOException;
    }

    @Nullable
    private URL url;
    @Nullable
    private String method;
    @Nullable
    private byte[] body;
    @Nullable
    private Long contentLength;
    @Nullable
    private byte[] responseBytes;
    /**
     * Stays 0 until a status line is read and is not reset between passes; the retry logic treats
     * 0 as no answer.
     */
    private int responseCode;
    private boolean streaming;
    /**
     * Retry settings. A null limit or wait falls back to the matching Config value each time it is
     * read.
     */
    private boolean retryEnabled = true;
    /**
     * Number of retries already made; it is only ever incremented.
     */
    private int retryCount = 0;
    private Integer maxRetries = null;
    private Integer minRetryWaitMillis = null;
    private Integer maxRetryWaitMillis = null;
    private Map<String, String> postParams = new HashMap<>();
    private boolean logEnabled = true;
    public boolean logErrorsOnly = false;
    /**
     * Maps header names to values; setHeader stores a null value as an empty string.
     */
    private Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Rebuilt from the connection on each pass and cleared at the start of execute.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    @Nullable
    private ProgressHandler progressHandler;
    @Nullable
    private RedirectHandler redirectHandler;
    /**
     * When true, execute makes no connection and goes straight to logging, the retry checks and
     * the callback, using the current responseCode.
     */
    private boolean skipNetwork;
    private Charset charset;
    /**
     * When filePath is set, asks the server to continue from the length of the existing .tmp file.
     */
    private boolean resumeDownload = false;
    /**
     * Location from the last 3xx answer. execute opens it instead of url on the next pass and
     * clears it once opened.
     */
    @Nullable
    private URL redirectUrl;
    @Nullable
    private String filePath;

    /**
     * url is used for every pass; redirects never overwrite it.
     */
    public HttpRequest(@NonNull URL url) {
        if (commonParams == null)
            commonParams = KernelSingletons.getHttpSecurityService().getSecurityConfig();

        this.url = url;
    }

    /**
     * Clears the shared id so that the next getCorrelationId call generates a new one.
     */
    public static void resetCorrelationId(@Nullable String correlationId) {
        HttpRequest.correlationId = null;
    }

    /**
     * Writes the request to the debug log as an equivalent curl command: method, URL, every header
     * value, then either the raw body or the encoded form parameters.
     */
    private void logCurlCommand(@NonNull HttpURLConnection connection) {
        StringBuilder curlString = new StringBuilder();
        curlString.append("curl -kSv --request");
        curlString.append(" ");
        curlString.append(connection.getRequestMethod());
        curlString.append(" \"");
        curlString.append(connection.getURL().toString());
        curlString.append("\"");

        Map<String, List<String>> requestProperties = connection.getRequestProperties();
        if (requestProperties != null) {
            for (String key : requestProperties.keySet()) {
                List<String> values = requestProperties.get(key);
                if (values == null) {
                    continue;
                }
                for (String value : values) {
                    TextUtils2.appendFourStringsVoid(curlString, " \\\n -H \"", key, ": ", value);
                    curlString.append("\"");
                }
            }
        }

        // A raw body takes precedence and is shown as UTF-8 text inside single quotes.
        String givenBody = null;
        if (body != null) {
            try {
                givenBody = new String(body, StandardCharsets.UTF_8);
            } catch (UnsupportedOperationException e) {
                Logger.e("HttpRequest", "Error encoding Post data", e);
            }
            if (givenBody != null) {
                curlString.append(" \\\n -d '");
                curlString.append(givenBody);
                curlString.append("'");
            }
        } else if (postParams.size() > 0) {
            for (String key : postParams.keySet()) {
                String value = postParams.get(key);
                String encodedKey = null;
                String encodedValue = null;

                try {
                    encodedKey = urlEncode(key);
                } catch (UnsupportedEncodingException e) {
                    Logger.e("HttpRequest", "Error encoding Post key", e);
                }

                if (value != null) {
                    try {
                        encodedValue = urlEncode(value);
                    } catch (UnsupportedEncodingException e) {
                        Logger.e("HttpRequest", "Error encoding Post value", e);
                    }
                }
                TextUtils2.appendFourStringsVoid(curlString, " \\\n" + " --data-raw \"", encodedKey, "=", encodedValue);
                curlString.append("\"");
            }
        }

        Logger.d("HttpRequest", TextUtils2.newBuilderWithString("Sent: ").append(curlString.toString()).toString());
    }

    /**
     * Logs the status, the original url (not any redirect target), the response headers, and the
     * body as UTF-8 text when the body was kept in memory.
     */
    private void logResponse() {
        StringBuilder responseLog = new StringBuilder(String.valueOf(this.responseCode));
        if (this.url != null) {
            responseLog.append(" from \"");
            responseLog.append(this.url.toString());
            responseLog.append("\"");
        }

        for (String key : this.responseHeaders.keySet()) {
            TextUtils2.appendFourStringsVoid(responseLog, " \\\n \"", key, ": ", this.responseHeaders.get(key));
            responseLog.append("\"");
        }

        String responseContent = getResponseString();
        if (responseContent != null) {
            responseLog.append(" \\\n data: ");
            responseLog.append(responseContent);
        }

        Logger.d("HttpRequest", TextUtils2.newBuilderWithString("Received ").append(responseLog.toString()).toString());
    }

    /**
     * One pass of the request: connect, send, read, then recurse for a redirect or a retry. When a
     * callback is given, it gets the final status and body text. Connection exceptions are logged
     * and leave responseCode as it was, and that value feeds the retry check.
     */
    private void execute(@Nullable HttpRequestEvent callback) {
        // Clearing first keeps headers from an earlier pass out of this pass's results and logs.
        responseHeaders.clear();

        // A missing url reports -1 with the text NULL URL and ends without retries.
        if (url == null) {
            Logger.e("HttpRequest", Logger.currentMethodName() + " tried to exec null url");
            if (callback != null)
                callback.onResponse(-1, "NULL URL");

            return;
        }

        if (!skipNetwork) {
            // Installs a process-wide cookie handler before the connection opens, so cookies from
            // earlier answers are sent and new ones are stored.
            HttpUtil.ensureCookieManager();

            HttpURLConnection connection = null;
            DataOutputStream writer = null;
            try {
                // A pending redirect target is used for this pass only; the original url stays for
                // logs and error messages.
                if (redirectUrl != null) {
                    URLConnection temp = redirectUrl.openConnection();
                    if (temp instanceof HttpsURLConnection)
                        connection = (HttpsURLConnection)temp;
                    else
                        connection = (HttpURLConnection)temp;
                } else {
                    URLConnection temp = url.openConnection();
                    if (temp instanceof HttpsURLConnection)
                        connection = (HttpsURLConnection)temp;
                    else
                        connection = (HttpURLConnection)temp;
                }
                connection.setRequestMethod(getMethod());

                // Cleared right after opening, so execute only loops again if this answer is
                // itself a redirect.
                redirectUrl = null;
                // Redirects are handled by the switch below so that redirectHandler can refuse
                // them.
                connection.setInstanceFollowRedirects(false);

                // Connect timeout is 30 s and read timeout is 2 min.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(120000);

                // The shared correlation id is attached only while no per-request id is present.
                // On later passes, both headers are already in requestHeaders from the first pass.
                if (!requestHeaders.containsKey("x-lll-request-correlation-id")) {
                    setHeader("x-lll-ecom-correlation-id", getCorrelationId());
                }

                // A fresh id per request object, reused across retries and redirects because the
                // header stays in the map.
                if (!requestHeaders.containsKey("x-lll-request-correlation-id"))
                    setHeader("x-lll-request-correlation-id", new UUID().generate());

                byte[] postData = null;
                // Headers are copied before the form Content-Type below is set, so that type
                // replaces any value the caller gave.
                for (String header : requestHeaders.keySet()) {
                    connection.setRequestProperty(header, requestHeaders.get(header));
                }
                // A raw body wins over form parameters; the two are never sent together.
                if (body != null) {
                    postData = body;
                } else if (postParams.size() > 0) {
                    postData = getPostData();
                    if (postData != null)
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                }

                // Content-Length is filled in from the byte count unless the caller set one; for
                // example, 27 bytes of form data gives 27.
                if (postData != null && connection.getRequestProperty("Content-Length") == null)
                    connection.setRequestProperty("Content-Length", String.valueOf(postData.length));

                // A resume only happens for file downloads that have a non-empty partial file.
                if (resumeDownload && filePath != null) {
                    String resumePath = getTempFilePath();
                    if (resumePath != null) {
                        File resumeFile = new File(resumePath);
                        if (resumeFile.exists()) {
                            try {
                                long resumeFileLength = resumeFile.length();
                                // An empty partial file is deleted so that the download restarts
                                // from byte 0.
                                if (resumeFileLength == 0) {
                                    Logger.e("HttpRequest", "0 size file: " + resumePath);
                                    FileUtil.delete(resumeFile);
                                } else {
                                    // For example, a 4096-byte .tmp file sends Range: bytes=4096-,
                                    // and a 206 answer is then appended to it.
                                    connection.setRequestProperty("Range", "bytes=" + resumeFileLength + "-");
                                }
                            } catch (Exception innerEx) {
                                // Any failure while checking the partial file discards it, so the
                                // download starts over.
                                Logger.e("HttpRequest", "", innerEx);
                                try {
                                    FileUtil.delete(resumeFile);
                                } catch (Exception deleteEx) {
                                    Logger.e("HttpRequest", "", deleteEx);
                                }
                            }
                        }
                    }
                }

                // The security service gets the fully configured connection before any bytes go
                // out.
                KernelSingletons.getHttpSecurityService().secureConnection(connection);
                if (KernelSingletons.getDebugService().isDebugLoggingEnabled())
                    logCurlCommand(connection);

                // getOutputStream opens the connection, so all headers must be set before this
                // point.
                if (postData != null) {
                    connection.setDoOutput(true);

                    writer = new DataOutputStream(connection.getOutputStream());
                    writer.write(postData);
                    writer.close();
                }

                if (streaming) {
                    connection.setFixedLengthStreamingMode(0);
                    connection.setDoOutput(true);
                }

                connection.connect();
                KernelSingletons.getHttpSecurityService().signConnection(connection);

                // getResponseCode blocks until the status line arrives and throws on network
                // failure; that throw lands in the catch below.
                responseCode = connection.getResponseCode();

                // getHeaderField keeps only the last value of a repeated header.
                for (String headerName : connection.getHeaderFields().keySet()) {
                    String headerValue = connection.getHeaderField(headerName);
                    responseHeaders.put(headerName, headerValue);
                }


                if (!skipNetwork) {
                    // 200 and 201 are read from the input stream, and 206 from the input stream
                    // into the .tmp file. 300 to 303 and 307 set redirectUrl. Every other code is
                    // read from the error stream.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            readResponse(connection, false);

                            if (KernelSingletons.getDebugService().isDebugLoggingEnabled()) {
                                logResponse();
                            }

                            break;
                        // Partial content continues a resumed download; readResponse appends it to
                        // the temp file and then renames that file over filePath.
                        case HttpURLConnection.HTTP_PARTIAL:
                            String eTag = connection.getHeaderField("ETag");
                            String expectedETag = null;

                            readResponse(connection, false);

                            Logger.d("HttpRequest", "Resume expected etag '" + expectedETag + "' Got '" + eTag + "'");

                            break;
                        // Without a handler, every redirect that has a Location header is
                        // followed. A 3xx without Location ends the request with that status.
                        case HttpURLConnection.HTTP_MULT_CHOICE:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307:
                            if (redirectHandler == null || redirectHandler.onRedirect(this, connection)) {
                                String redirectStringUrl = responseHeaders.get("Location");
                                if (redirectStringUrl != null) {
                                    redirectUrl = new URL(redirectStringUrl);
                                }
                            }
                            break;
                        // Error bodies go to memory even when filePath is set, so
                        // getResponseString shows the server's message.
                        default:
                            readResponse(connection, true);
                            Logger.w("HttpRequest", "Accessing " + url + ": HTTP Error " + responseCode);

                            break;
                    }
                }

                connection.disconnect();

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a timeout or a malformed Location, is logged and
                // swallowed. responseCode keeps its earlier value, so the retry check below
                // decides what happens next.
                Logger.e("HttpRequest", "Connection error", ex);

                if (connection != null)
                    connection.disconnect();

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                // Throwables that are not Exceptions still release the connection before
                // propagating.
                if (connection != null)
                    connection.disconnect();

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                throw th;
            }
        }

        // Each pass is logged separately. With logErrorsOnly set, only passes that got no status
        // are logged.
        if (logEnabled && (!logErrorsOnly || responseCode == 0)) {
            if (url != null) {
                IKernelLogService logService = KernelSingletons.getLogService();
                if (logService != null)
                    logService.logRequest(requestHeaders, responseHeaders, url, responseCode, getMethod());
            } else {
                Logger.error("Attempted to log a response from a HttpRequest with a null url");
            }
        }

        // Set by 3xx handling. Each pass re-runs execute, does not touch retryCount, and adds one
        // level of recursion.
        if (redirectUrl != null) {
            execute(callback);
            return;
        }

        // A null maxRetries reads the Config limit. With a limit of 3, the request runs at most 4
        // times.
        boolean retryCountThreshold = retryCount < (maxRetries != null ? maxRetries : Config.getInstance().getHttpRequestMaxRetryAttempts());
        // Retries only when no status was received or the server answered 5xx.
        if (retryEnabled && (responseCode == 0 || responseCode >= 500) && retryCountThreshold) {
            // The first retry runs at once; later ones wait.
            if (retryCount > 0) {
                // Exponential backoff capped at the maximum wait, plus random jitter
                int minNominalWait = (minRetryWaitMillis != null ? minRetryWaitMillis : Config.getInstance().getHttpRequestMinRetryWaitTimeMilliseconds()) * (int) Math.pow(2, retryCount);
                int maxNominalWait = maxRetryWaitMillis != null ? maxRetryWaitMillis : (Config.getInstance().getHttpRequestMaxRetryWaitTimeMilliseconds());
                // With a min of 500 ms and a max of 4000 ms: retryCount 1 gives 500 x 2 = 1000,
                // and retryCount 3 gives 4000. retryCount 4 would give 8000 but is capped to 4000.
                int maxRangeWait = Math.max(0, Math.min(maxNominalWait, minNominalWait));
                // The min wait is added on top of a random part below maxRangeWait. So retryCount
                // 1 in the example above sleeps between 500 and 1499 ms.
                long retryWait = (maxRangeWait > 0 ? new Random().nextInt(maxRangeWait) : 0) + (minRetryWaitMillis != null ? minRetryWaitMillis : Config.getInstance().getHttpRequestMinRetryWaitTimeMilliseconds());

                try {
                    // Blocks the calling thread. An interrupt is logged and the retry still runs.
                    Thread.sleep(retryWait);
                } catch (InterruptedException e) {
                    Logger.e("HttpRequest", e.getMessage(), e);
                }
            }

            // Each retry adds one level of recursion and reuses this object's headers, body and
            // callback.
            retryCount++;
            execute(callback);
        } else {

            // Only the last pass in the chain reaches this callback. The body text is null when no
            // body was kept in memory.
            if (callback != null)
                callback.onResponse(responseCode, getResponseString());
        }
    }

    @NonNull
    public static synchronized String getCorrelationId() {
        if (correlationId != null) {
            return correlationId;
        }

        correlationId = new UUID().generate();
        return correlationId;
    }

    /**
     * Returns the keys whose values are neither null nor empty, in the map's iteration order.
     */
    private static List<String> getNonEmptyKeys(Map<String, String> maps) {
        List<String> toReturn = new ArrayList<>(maps.size());
        for (Map.Entry<String, String> map : maps.entrySet()) {
            String mapValue = map.getValue();
            if (!TextUtils.isEmpty(mapValue)) {
                toReturn.add(map.getKey());
            }
        }
        return toReturn;
    }

    /**
     * Copies the answer body either to memory or to a file, reporting progress for each chunk of
     * up to 1024 bytes when a length is known. Stream failures propagate to execute's catch.
     */
    private void readResponse(@NonNull HttpURLConnection connection, boolean errorStream) throws Exception {
        InputStream stream = null;

        if (errorStream) {
            stream = connection.getErrorStream();
        } else {
            stream = connection.getInputStream();
        }

        if (stream != null) {
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            // Only an exact gzip Content-Encoding is unwrapped; any other value passes through as
            // raw bytes.
            if ("gzip".equals(contentEncoding)) {
                stream = new GZIPInputStream(stream);
            }

            OutputStream out = null;

            try {
                // The target is memory when there is no filePath or when reading an error body. A
                // 206 goes to the .tmp file in append mode; otherwise filePath itself is
                // overwritten.
                if (filePath == null || errorStream) {
                    out = new ByteArrayOutputStream();
                } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    out = new FileOutputStream(getTempFilePath(), true);
                } else {
                    out = new FileOutputStream(filePath);
                }

                long readLen = 0;
                // Cached after the first computation, so later passes keep that value. A result of
                // 0 turns progress reporting off.
                long contentLength = getContentLength();
                byte[] readData = new byte[1024];
                int amountRead = stream.read(readData);
                while (amountRead > 0) {
                    out.write(readData, 0, amountRead);
                    // For example, after 2048 of 10000 bytes the handler gets 0.2048.
                    if (progressHandler != null && contentLength != 0) {
                        readLen += amountRead;
                        progressHandler.onProgress(this, (float)readLen / (float)contentLength);
                    }

                    amountRead = stream.read(readData);
                }

                // Only in-memory reads update responseBytes; a file download leaves it as it was.
                if (out instanceof ByteArrayOutputStream)
                    responseBytes =  ((ByteArrayOutputStream) out).toByteArray();
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.w("HttpRequest", "read input close");
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Logger.w("HttpRequest", "read output close");
                    }
                }
            }
            // After a resumed read, the .tmp file is renamed to filePath.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL && filePath != null)
                new File(getTempFilePath()).renameTo(new File(filePath));

        }
    }
    /**
     * The value comes before the name. A null name is ignored. A null value removes the parameter,
     * and removing the last one forces GET. A new value turns an explicit GET into POST.
     */
    public void setPostParam(@Nullable String value, @Nullable String name) {
        if (name == null) {
            return;
        }

        if (value == null) {
            postParams.remove(name);
            if (postParams.size() == 0)
                method = Method.GET;
        } else {
            postParams.put(name, value);
            if (Method.GET.equals(method))
                method = Method.POST;
        }
    }

    /**
     * Same as setPostParam, with the same value-then-name order.
     */
    public void addParameter(@Nullable String value, @Nullable String name) {
        setPostParam(value, name);
    }

    public void setLoggingEnabled(boolean logging) {
        logEnabled = logging;
    }

    public void setMethod(@Nullable String httpMethod) {
        method = httpMethod;
    }

    public void setFilePath(@Nullable String path) {
        filePath = path;
    }

    /**
     * A null body resets the method to GET. A body turns an explicit GET into POST and leaves
     * other methods alone.
     */
    public void setBody(@Nullable byte[] bodyData) {
        body = bodyData;
        if (body == null) {
            method = Method.GET;
        } else if (Method.GET.equals(method))
            method = Method.POST;
    }

    public void setProgressHandler(@Nullable ProgressHandler progress) {
        progressHandler = progress;
    }

    public void setRedirectHandler(@Nullable RedirectHandler redirect) {
        redirectHandler = redirect;
    }

    @NonNull
    public String urlEncode(@NonNull String string) throws UnsupportedEncodingException {
        if (charset == null)
            charset = Charset.defaultCharset();

        return URLEncoder.encode(string, charset.name());
    }

    public void enableStreaming() {
        // Makes execute set a zero fixed streaming length and enable output before connecting.
        streaming = true;
    }

    /**
     * Runs the request on the calling thread, retries and backoff sleeps included, with no
     * callback. Read the outcome through the getters afterwards.
     */
    public void send() {
        ProfilerService.getInstance();

        execute(null);
    }

    @NonNull
    public String getMethod() {
        // A method that was never set reads as GET.
        return method != null ? method : Method.GET;
    }

    @Nullable
    public byte[] getBody() {
        return body;
    }

    /**
     * Alias for send.
     */
    public void execute() {
        send();
    }

    public int getStatusCode() {
        return getResponseCode();
    }

    /** The request and the answer it got, for error reports. */
    @NonNull
    public String getDebugInfo() {
        return getMethod() + " " + url + " -> " + responseCode + "\n" + getResponseString();
    }

    /** The body of the answer, which carries the server's error detail. */
    @Nullable
    public String getErrorDetail() {
        return getResponseString();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    @Nullable
    public JSONObject getResponseJson() {
        return JsonUtil.parseJSONObject(getResponseString());
    }

    @Nullable
    public String getTempFilePath() {
        // filePath plus .tmp; for example, /data/a.zip becomes /data/a.zip.tmp. Returns null
        // without a filePath.
        return filePath != null ? TextUtils2.appendTwoStrings(new StringBuilder(), filePath, ".tmp") : null;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public boolean hasHeader(@NonNull String name) {
        return requestHeaders.containsKey(name);
    }

    public List<String> getRequestHeaderNames() {
        // Headers set to null or empty values are left out.
        return getNonEmptyKeys(requestHeaders);
    }

    public List<String> getPostParamNames() {
        return getNonEmptyKeys(postParams);
    }

    @Nullable
    public byte[] getPostData() {
        // Returns the UTF-8 bytes of buildPostString, or null when there are no parameters.
        byte[] postData = null;
        try {
            return postParams.size() != 0 ? buildPostString().getBytes(StandardCharsets.UTF_8) : postData;
        } catch (UnsupportedEncodingException ex) {
            Logger.e("HttpRequest", "postValueString() returned unsupported encoding", ex);
            return null;
        }
    }

    @NonNull
    public String buildPostString() throws UnsupportedEncodingException {
        StringBuilder post = new StringBuilder();
        for (String key : postParams.keySet()) {
            String value = postParams.get(key);
            if (post.length() > 0) {
                post.append("&");
            }

            if (value != null) {
                post.append(urlEncode(key));
                post.append("=");
                post.append(urlEncode(value));
            }
        }
        return post.toString();
    }

    @Override
    @NonNull
    public String toString() {
        return super.toString()+": "+url;
    }

    @Nullable
    public String getResponseHeader(@NonNull String name) {
        return responseHeaders.get(name);
    }

    public long getContentLength() {
        // Resolved once from the response headers and cached. The decoded-length headers are
        // checked first, then Content-Length, which is multiplied by 5 for gzip, so 2000 becomes
        // 10000. Returns 0 when none of these headers is present; a non-numeric value throws
        // NumberFormatException.
        if (contentLength == null) {
            if (responseHeaders.get("x-Decoded-Content-Length") != null) {
                contentLength = Long.valueOf(responseHeaders.get("x-Decoded-Content-Length"));
            } else if (responseHeaders.get("x-amz-meta-Decoded-Content-Length") != null) {
                contentLength = Long.valueOf(responseHeaders.get("x-amz-meta-Decoded-Content-Length"));
            } else if (responseHeaders.get("x-amz-meta-decoded-content-length") != null) {
                contentLength = Long.valueOf(responseHeaders.get("x-amz-meta-decoded-content-length"));
            } else if (responseHeaders.get("Content-Length") != null) {
                contentLength = Long.valueOf(responseHeaders.get("Content-Length"));
                // Rough estimate of the decoded size of a gzipped body
                if ("gzip".equals(responseHeaders.get("Content-Encoding")))
                    contentLength *= 5;
            }
        }
        return contentLength != null ? contentLength : 0;
    }

    @Nullable
    public String getResponseString() {
        if (responseBytes == null)
            return null;

        try {
            return new String(responseBytes, StandardCharsets.UTF_8);
        } catch (UnsupportedOperationException e) {
            Logger.e("HttpRequest", "", e);
        }
        return null;
    }

    /**
     * BASIC encodes the value's default-charset bytes as unwrapped Base64 and sends Basic followed
     * by the encoded text. BEARER sends Bearer followed by the value unchanged.
     */
    public void setAuthorization(AuthenticationScheme scheme, @NonNull String value) {
        switch (scheme) {
            case BASIC:
                value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
                if (value == null)
                    return;
                break;
            case BEARER:
                break;
            default:
                value = null;
                break;
        }
        setHeader("Authorization", TextUtils2.appendThreeStrings(new StringBuilder(),  scheme.rawValue, " ", value));
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }

    public void setHeader(@Nullable String name, @Nullable String value) {
        // Empty or null names are ignored, and a repeated name replaces the earlier value.
        if (TextUtils.isEmpty(name))
            return;
        requestHeaders.put(name, value == null ? "" : value);
    }
}
