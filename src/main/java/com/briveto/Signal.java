/*
 * Base type for a detected signal (beacon, Wi-Fi or geofence, per the type constants) that carries
 * a URN, an error code and a JSON properties object. It builds its location and its attachment
 * list from that JSON on first use and caches them. Subclasses supply the type, last-detected time
 * and range.
 */
package com.briveto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Signal extends SObject {
    public static final int TYPE_BEACON = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_GEOFENCE = 3;

    private String urn;

    private int error;

    protected Location location;
    private ArrayList<Attachment> attachments = null;

    public Signal(JSONObject properties, String urn) {
        super(properties);
        this.urn = urn;
    }

    public String getURN() {
        return urn;
    }

    public int getError() {
        return error;
    }

    public void setError(int code) {
        error = code;
    }

    public abstract int getType();

    public abstract long getLastDetected();

    public abstract double getRange();

    public Location getLocation() {
        // Built once from the "location" entry and passed this signal as owner. It stays null, and
        // is looked up again on each call, when the entry is absent.
        if (location == null) {
            JSONObject locationObj = this.properties.optJSONObject("location");
            if (locationObj!= null)
                location = new Location(locationObj, this);
        }
        return location;
    }

    public JSONObject getAttributes() {
        return this.properties.optJSONObject("attributes");
    }

    public String[] getLabels() {
        return Util.stringArray(this.properties.optJSONArray("labels"));
    }

    public ArrayList<Attachment> getAttachments(String filter) {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        for (Attachment attachment:getAttachments()) {
            // A null filter keeps all attachments. A filter starting with "/" also matches on the
            // end of the type, so "/png" keeps "image/png". Any filter matches as a prefix, so
            // "image" keeps "image/png".
            if (filter == null ||
                    (filter.startsWith("/") && attachment.getType().endsWith(filter)) ||
                    (attachment.getType().startsWith(filter)))
                list.add(attachment);
        }
        return list;
    }

    private ArrayList<Attachment> getAttachments() {
        // Parsed once and cached, so later changes to properties are not reflected. Each entry is
        // cast to JSONObject.
        if (attachments == null) {
            attachments = new ArrayList<Attachment>();
            JSONArray attachmentObjs = this.properties.optJSONArray("attachments");
            if (attachmentObjs != null) {
                for (int i = 0; i < attachmentObjs.length(); i++) {
                    attachments.add(new Attachment((JSONObject) attachmentObjs.opt(i)));
                }
            }
        }
        return attachments;
    }
}
