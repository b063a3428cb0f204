package com.briveto;

import android.util.Base64;

import org.json.JSONObject;

public class Attachment {
    protected JSONObject properties = null;

    public Attachment(JSONObject properties)
    {
        this.properties = properties; // { data: <base64>, type: [application/swirl | <mime> ] }
    }

    public String getType()
    {
        return properties.optString("type");
    }

    public byte[] getData()
    {
        return Base64.decode(properties.optString("data"), Base64.DEFAULT);
    }

    /**
     * Types ending in "/swirl" are parsed as JSON text from the decoded bytes. Every other type is
     * returned as the raw decoded bytes.
     */
    public Object getObject()
    {
        String type = getType();

        if (type.endsWith("/swirl")) // Swirl objects are JSON encoded
            return Util.tryJSON(new String(getData()));

        return getData(); // Everything else is binary data
    }
}
