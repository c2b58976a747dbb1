/*
 * Stand-in for the multi-contact-picker library's entry point (com.wafflecopter), which no package
 * registry serves. The Builder opens MultiContactPickerActivity for a result, with the given
 * contact ids preselected; obtainResult reads the picked contacts from the result intent.
 */
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {

    static final String EXTRA_SELECTED_IDS = "com.wafflecopter.multicontactpicker.SELECTED_IDS";
    static final String EXTRA_RESULT = "com.wafflecopter.multicontactpicker.RESULT";

    /** The picked contacts of a RESULT_OK result; an empty list when there are none. */
    @SuppressWarnings("unchecked")
    public static List<ContactResult> obtainResult(Intent data) {
        if (data != null) {
            Object result = data.getSerializableExtra(EXTRA_RESULT);
            if (result instanceof ArrayList) {
                return (ArrayList<ContactResult>) result;
            }
        }
        return new ArrayList<>();
    }

    public static class Builder {
        private final Activity activity;
        private String[] selectedIds;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Contact ids (ContactsContract.Contacts._ID) shown as already checked. */
        public Builder setSelectedContacts(String... ids) {
            this.selectedIds = ids;
            return this;
        }

        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(activity, MultiContactPickerActivity.class);
            if (selectedIds != null) {
                intent.putExtra(EXTRA_SELECTED_IDS, selectedIds);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
