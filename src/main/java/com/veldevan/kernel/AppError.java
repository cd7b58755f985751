package com.veldevan.kernel;

import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

/**
 * Application-specific error.
 */
public class AppError extends Exception {
    private String mDomain;

    private String mErrorCode = "unknown";

    private String mDebugInfo;

    /**
     * Captured when the object is built, so it includes the constructor frames and the code that
     * created the error.
     */
    private StackTraceElement[] mInvokingCallStack = Thread.currentThread().getStackTrace();

    private boolean mLogDebugInfo;

    /**
     * Creation time of this error, not the time it is thrown.
     */
    private Date mDate = new Date();

    private int mCode;

    private Integer mHttpResponseCode;

    // no querystring
    private String mHttpRequestUrlPath;

    public int getCode() {
        return mCode;
    }

    @Nullable
    public Date getDate() {
        return mDate;
    }

    @Nullable
    public String getDebugInfo() {
        return mDebugInfo;
    }

    @Nullable
    public String getDomain() {
        return mDomain;
    }

    @NonNull
    public String getErrorCode() {
        return mErrorCode;
    }

    @Nullable
    public String getHttpRequestUrlPath() {
        return mHttpRequestUrlPath;
    }

    @Nullable
    @Override
    public String getLocalizedMessage() {
        // Returns the message with HTML markup stripped, so tags and entities come back as plain
        // text; null when no message was given.
        if (super.getLocalizedMessage() == null) {
            return null;
        }

        Spanned _span = Html.fromHtml(super.getLocalizedMessage());

        if (_span != null) {
            return _span.toString();
        } else {
            return null;
        }
    }

    @Nullable
    public Integer getHttpResponseCode() {
        return mHttpResponseCode;
    }

    @Nullable
    public StackTraceElement[] getInvokingCallStack() {
        return mInvokingCallStack;
    }

    public boolean shouldLogDebugInfo() {
        return mLogDebugInfo;
    }

    /**
     * Replaces the stack captured at construction; null is accepted.
     */
    public void setInvokingCallStack(@Nullable StackTraceElement[] invokingCallStack) {
        mInvokingCallStack = invokingCallStack;
    }

    /**
     * A error using the default error code "unknown" and no debug information.
     *
     * @param message the error message
     */
    public AppError(@NonNull String message) {
        // Goes through the main constructor, so the error is logged and reported as soon as it is
        // created.
        this(message, null, "unknown", null, null);
    }

    /**
     * A error using the provided error code and no debug information.
     *
     * @param message the error message
     * @param errorCode the error code
     */
    public AppError(@NonNull String message, @NonNull String errorCode) {
        this(message, null, errorCode, null, null);
    }

    /**
     * A error using the provided error code and http request.
     *
     * @param message the error message
     * @param httpRequest a http request in order to extract http error and the request url path
     */
    public AppError(@NonNull String message, @NonNull String errorCode, @Nullable HttpRequest httpRequest) {
        // A literal null as the third argument is ambiguous with the (message, domain, errorCode)
        // overload and does not compile.
        this(message, null, errorCode, null, httpRequest);
    }

    /**
     * A error using the provided domain, the provided error code and no debug info.
     *
     * @param message the error message
     * @param domain the error domain
     * @param errorCode the error code
     */
    public AppError(@NonNull String message, @NonNull String domain, @NonNull String errorCode) {
        this(message, domain, errorCode, null, null);
    }

    /**
     * A error using the provided domain, the provided error code and http request.
     *
     * @param message the error message
     * @param domain the error domain
     * @param errorCode the error code
     * @param httpRequest a http request in order to extract http error and the request url path
     */
    public AppError(@NonNull String message, @NonNull String domain, @NonNull String errorCode, @NonNull HttpRequest httpRequest) {
        // A literal null as the fourth argument is ambiguous with the debugInfo overload and does
        // not compile.
        this(message, domain, errorCode, null, httpRequest);
    }

    /**
     * A error using the provided domain, the provided error code and debug information.
     *
     * @param message the error message
     * @param domain the error domain
     * @param errorCode the error code
     * @param debugInfo optional message for developers
     */
    public AppError(@NonNull String message, @NonNull String domain, @NonNull String errorCode, @Nullable String debugInfo) {
        this(message, domain, errorCode, debugInfo, null);
    }

    /**
     * A error using the provided error code and debug information.
     *
     * @param message the error message
     * @param errorCode the error code
     * @param debugInfo optional message for developers
     */
    public AppError(@NonNull String message, @NonNull String errorCode, @Nullable String debugInfo, boolean logDebugInfo) {
        this(message, null, errorCode, debugInfo, null);
        mLogDebugInfo = logDebugInfo;
    }

    /**
     * A error using the provided domain, the provided error code and debug information.
     *
     * @param message the error message
     * @param domain the error domain
     * @param errorCode the error code
     * @param debugInfo optional message for developers
     */
    public AppError(@NonNull String message, @NonNull String domain, @NonNull String errorCode, @Nullable String debugInfo, boolean logDebugInfo) {
        this(message, domain, errorCode, debugInfo, null);
        mLogDebugInfo = logDebugInfo;
    }

    /**
     * A error using the provided domain, the provided error code and debug information.
     *
     * @param message the error message
     * @param domain the error domain
     * @param errorCode the error code
     * @param debugInfo optional message for developers
     * @param httpRequest a http request in order to extract http error and the request url path
     */
    public AppError(@NonNull String message, @Nullable String domain, @NonNull String errorCode, @Nullable String debugInfo, @Nullable HttpRequest httpRequest) {
        // errorCode must not be null: its hash is taken here, before any field is set. A null
        // domain becomes "error.app.generic".
        this((domain != null) ? domain : "error.app.generic", errorCode.hashCode(), message);

        mErrorCode = errorCode;
        mDebugInfo = debugInfo;

        // Setting HTTP response code if it is given
        mHttpResponseCode = (httpRequest != null) ? httpRequest.getResponseCode() : null;

        // A missing request or URL leaves both the response code and the path null.
        String _httpRequestUrlPath = (httpRequest != null && httpRequest.getUrl() != null) ? httpRequest.getUrl().getPath() : null;
        // Cuts at the first '?', so "/api/cart?id=5" becomes "/api/cart"; a path starting with '?'
        // is kept whole.
        mHttpRequestUrlPath = (_httpRequestUrlPath != null && _httpRequestUrlPath.indexOf("?") > 0) ? _httpRequestUrlPath.substring(0, _httpRequestUrlPath.indexOf("?")) : _httpRequestUrlPath;

        // Logging it
        Logger.e(this, this.toString());

        // Reporting the error to the AnalyticsService
        IKernelAnalyticsService _analyticsService = KernelSingletons.getAnalyticsService();
        // Every error built through this constructor is logged and, when the service exists,
        // reported, so creating one has side effects.
        if (_analyticsService != null) {
            _analyticsService.reportError(this);
        }
    }

    /**
     * Sets only the message, domain and code: the error code stays "unknown", and nothing is logged or
     * reported.
     */
    public AppError(@NonNull String domain, int code, @Nullable String localizedDescription) {
        super(localizedDescription);
        mDomain = domain;
        mCode = code;
    }
}
