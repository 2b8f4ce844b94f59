/*
 * Wraps any exception as a client exception so it can be reported in the same JSON shape as the
 * others. The description is the wrapped exception's message unless setDescription has supplied
 * one. The JSON object carries type exception plus that description, and the status code starts at
 * XAS_ERROR_CODE with nothing here changing it.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import com.dravivo.m2ee.api.IMxRuntimeResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exceptions to distinguish them from well-formed ClientExceptions
 *
 */
public class UnknownClientException extends ClientException {

    private int       statusCode = IMxRuntimeResponse.XAS_ERROR_CODE;

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -2076504924358916249L;

    private Exception exception;

    private String    message;

    public UnknownClientException(Exception exception) {
        super(exception);
        this.exception = exception;
    }

    public String getDescription() {
        String description = "";

        // Setting the description back to null returns to the wrapped exception's message, which
        // may itself be null.
        if (message == null)
            description = exception.getMessage();
        else
            description = message;

        return description;
    }

    public void setDescription(String description) {
        message = description;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", "exception");
        o.put("description", getDescription());
        return o;
    }

    public String getJSONString() throws JSONException {
        return getJSONObject().toString();
    }

    public int getStatusCode() {
        return this.statusCode;
    }

}
