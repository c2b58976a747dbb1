/*
 * Stand-in for a picked contact of the multi-contact-picker library (com.wafflecopter), which no
 * package registry serves: the contact's id (ContactsContract.Contacts._ID) and display name.
 */
package com.wafflecopter.multicontactpicker;

import java.io.Serializable;

public class ContactResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String contactID;
    private final String displayName;

    public ContactResult(String contactID, String displayName) {
        this.contactID = contactID;
        this.displayName = displayName;
    }

    public String getContactID() {
        return contactID;
    }

    public String getDisplayName() {
        return displayName;
    }
}
