/*
 * Carries the outcome of resolving one payload: the payload, the elapsed time, the error code and,
 * depending on the constructor, the parsed content and raw response text; callers check
 * isSuccessful before reading content.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

public class ResolvedContainer {

    private Payload mPayload;
    private ResolvedContent mData;
    private String mResult;
    private Resolver.ResolveError mError;
    private int mResolveTime;

    /**
     * Success form: the error is fixed to None, so isSuccessful returns true.
     */
    ResolvedContainer(Payload payload, ResolvedContent jsonContent, String jsonString, int time) {
        this.mPayload = payload;
        this.mData = jsonContent;
        this.mResult = jsonString;
        this.mResolveTime = time;
        this.mError = Resolver.ResolveError.None;
    }

    /**
     * Failure form that keeps the raw response text; content data stays null.
     */
    ResolvedContainer(Payload payload, String jsonString, Resolver.ResolveError error, int time) {
        this.mPayload = payload;
        this.mResult = jsonString;
        this.mError = error;
        this.mResolveTime = time;
    }

    /**
     * Used when there is no usable response, so content and result both stay null.
     */
    public ResolvedContainer(Payload payload, int time) {
        this.mPayload = payload;
        this.mResolveTime = time;
        this.mError = Resolver.ResolveError.Error_Invalid_Response;
    }

    public ResolvedContent getContentData() {
        return mData;
    }

    public Resolver.ResolveError getError() {
        return mError;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public String getResult() {
        return mResult;
    }

    public int getTime() {
        return mResolveTime;
    }

    /**
     * Success depends only on the error code, not on whether content is present.
     */
    public boolean isSuccessful(){
        return mError == Resolver.ResolveError.None;
    }
}
