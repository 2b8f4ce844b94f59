package com.dravivo.externalinterface.mxclientsystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds some logic to be used by the client exceptions
 */
public interface MxClientInterface {

    /**
     * @return the json representation of this object
     * @throws JSONException
     */
    public JSONObject getJSONObject() throws JSONException;

    /**
     * @return the json in string format
     * @throws JSONException
     */
    public String getJSONString() throws JSONException;

    /**
     * @return Gets the description of this exception
     */
    public String getDescription();

    /**
     * @param description the description of this exception
     */
    public void setDescription(String description);

}
