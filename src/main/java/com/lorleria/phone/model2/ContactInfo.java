/*
 * A plain holder for one contact lookup result; fields start at Java defaults, so a new object has
 * id 0, null strings and fromContentUri false until they are set.
 */
package com.lorleria.phone.model2;

/**
 * A contact matched to a phone number. photoUri is a file URI, or the contact URI when
 * fromContentUri is true.
 */
public class ContactInfo {
    private long contactId;
    private String contactNumber;
    private String contactName;
    private String photoUri;
    /**
     * False, the default, means photoUri is taken as a file URI.
     */
    private boolean fromContentUri;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public boolean isFromContentUri() {
        return fromContentUri;
    }

    public void setFromContentUri(boolean fromContentUri) {
        this.fromContentUri = fromContentUri;
    }
}
