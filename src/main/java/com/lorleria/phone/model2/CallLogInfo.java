/*
 * A mutable holder of one call's fields; the no-argument constructor calls reset, so a new object
 * and a reset one start from the same unknown state. Being Serializable is what lets it be put in
 * an intent extra.
 */
package com.lorleria.phone.model2;

import java.io.Serializable;

/**
 * The call being tracked, handed to the call-end screen in an intent. callType uses the
 * CallLog.Calls types, 0 while unknown; times are in milliseconds, and a negative dial time or
 * duration means not known yet.
 */
public class CallLogInfo implements Serializable {
    /**
     * Kept at 1 so that serialized forms match across builds; a field change that breaks
     * compatibility needs a new value.
     */
    private static final long serialVersionUID = 1L;

    private int callType;
    private String phoneNumber;
    private String contactName;
    private long dialTime;
    private long duration;
    private long timestamp;
    private long lastModified;

    public CallLogInfo() {
        reset();
    }

    /**
     * Returns every field to the unknown state so the object can be reused for the next call: type
     * 0, null number and name, -1 dial time and duration, 0 for both timestamps.
     */
    public void reset() {
        callType = 0;
        phoneNumber = null;
        contactName = null;
        dialTime = -1;
        duration = -1;
        timestamp = 0;
        lastModified = 0;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getDialTime() {
        return dialTime;
    }

    public void setDialTime(long dialTime) {
        this.dialTime = dialTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
