/*
 * Stand-in for the multi-contact-picker library's screen (com.wafflecopter), which no package
 * registry serves. Lists the contacts of ContactsContract.Contacts (by display name) with check
 * boxes, preselects the ids it is given, and on "Done" returns the checked contacts as RESULT_OK
 * (read them with MultiContactPicker.obtainResult). Back cancels.
 * Manifest: com.wafflecopter.multicontactpicker.MultiContactPickerActivity; needs READ_CONTACTS.
 */
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiContactPickerActivity extends Activity {

    private final List<ContactResult> contacts = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadContacts();

        List<String> names = new ArrayList<>();
        for (ContactResult contact : contacts) {
            names.add(contact.getDisplayName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, names));
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        String[] selected = getIntent().getStringArrayExtra(MultiContactPicker.EXTRA_SELECTED_IDS);
        if (selected != null) {
            Set<String> ids = new HashSet<>(Arrays.asList(selected));
            for (int i = 0; i < contacts.size(); i++) {
                if (ids.contains(contacts.get(i).getContactID())) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    private void loadContacts() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cursor == null) {
                return;
            }
            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String id = cursor.getString(idColumn);
                String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                contacts.add(new ContactResult(id, name != null ? name : ""));
            }
        } catch (SecurityException e) {
            // Without READ_CONTACTS the list stays empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void finishWithSelection() {
        ArrayList<ContactResult> picked = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                picked.add(contacts.get(i));
            }
        }
        Intent data = new Intent();
        data.putExtra(MultiContactPicker.EXTRA_RESULT, picked);
        setResult(RESULT_OK, data);
        finish();
    }
}
