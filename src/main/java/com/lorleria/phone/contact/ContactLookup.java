/*
 * Resolves a phone number to a contact record, and loads contact or file images into an ImageView.
 * findContact returns null without the READ_CONTACTS permission. Otherwise it tries the
 * PhoneLookup filter URI and falls back to an exact match on the Phone data table. The fallback
 * builds the photo URI from the contact's own URI and marks the record with
 * setFromContentUri(true). ContactPhotoLoader decodes a bitmap on whatever thread runs it and
 * posts the result back to the view's thread.
 */
package com.lorleria.phone.contact;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ContactInfo;

import java.io.InputStream;

public class ContactLookup {

    private Context context;

    public ContactLookup(Context context) {
        this.context = context;
    }

    /**
     * Null means either the permission is missing or neither query matched; the result does not
     * tell these apart.
     */
    public ContactInfo findContact(String number) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return  null;
        }
        ContactInfo contactInfo = queryByPhoneLookup(number);
        if (contactInfo == null) {
            contactInfo = queryByPhoneData(number);
        }
        return contactInfo;
    }

    private ContactInfo queryByPhoneLookup(String number) {
        Cursor cursor = null;
        ContactInfo contactInfo = null;
        String _id = PhoneLookup._ID;
        // NORMALIZED_NUMBER exists only from API 16, so older versions project the raw NUMBER
        // column. The projected number is never read back; the given number is stored instead.
        String phoneNo = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? PhoneLookup.NUMBER : PhoneLookup.NORMALIZED_NUMBER;
        String disName = PhoneLookup.DISPLAY_NAME;
        String photoUri = PhoneLookup.PHOTO_URI;
        try {
            String[] projections = new String[] {
                    _id, phoneNo, disName, photoUri
            };
            // The number is URI-encoded so characters such as '+' or '#' stay inside one path
            // segment.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, projections, null, null, null);
            // When several contacts share the number, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(_id));
                String name = cursor.getString(cursor.getColumnIndex(disName));
                String photo = cursor.getString(cursor.getColumnIndex(photoUri));
                contactInfo  = new ContactInfo();
                contactInfo.setContactId(id);
                contactInfo.setContactNumber(number);
                contactInfo.setContactName(name);
                contactInfo.setPhotoUri(photo);
                // Here the stored photo value is the PHOTO_URI column, which may be null when the
                // contact has no photo.
                contactInfo.setFromContentUri(false);
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactInfo;
    }

    private ContactInfo queryByPhoneData(String number) {
        Cursor cursor = null;
        ContactInfo contactInfo = null;
        try {
            // The match is exact string equality on NUMBER, so differently formatted copies of the
            // same number are missed. The null projection fetches all columns.
            cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    null,
                    Phone.NUMBER + " = ?",
                    new String[]{number},
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                contactInfo  = new ContactInfo();
                contactInfo.setContactId(id);
                contactInfo.setContactNumber(number);
                contactInfo.setContactName(name);
                contactInfo.setFromContentUri(true);
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (contactInfo != null) {
            try {
                // The contact's URI is used as its photo URI. For example, id 42 gives the
                // contacts content URI ending in /42, which openContactPhotoInputStream accepts.
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactInfo.getContactId());
                if (uri != null) {
                    contactInfo.setPhotoUri(uri.toString());
                }
            } catch (Exception e) {
                Logger.error("colorcall", "error : " + e);
            }
        }
        return contactInfo;
    }

    /**
     * Decoding happens on the thread that calls run; only setImageBitmap is posted to the view's
     * thread. isContactPhoto selects openContactPhotoInputStream for a contact URI; otherwise the
     * URI is opened as a file descriptor.
     */
    public static class ContactPhotoLoader implements Runnable {

        private String uriString;

        private ImageView imageView;

        private boolean isContactPhoto;

        public ContactPhotoLoader(ImageView view, String url, boolean isContact) {
            imageView = view;
            uriString = url;
            isContactPhoto = isContact;
        }

        @Override
        public void run() {
            // A missing view or an empty URI string leaves the view untouched.
            if (imageView == null || TextUtils.isEmpty(uriString)) {
                return;
            }
            try {
                Context context = imageView.getContext();
                final Bitmap bitmap = isContactPhoto ?
                        loadContactPhoto(context, Uri.parse(uriString)) : loadFilePhoto(context, Uri.parse(uriString));
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // bitmap is null when decoding failed, and passing null clears the view's
                        // image.
                        imageView.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
                Logger.error("colorcall", "error : " + e);
            }
        }

        private Bitmap loadContactPhoto(Context context, Uri uri) {
            try {
                InputStream input = Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), uri, true);
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (input != null) {
                    input.close();
                }
                return bitmap;
            } catch (Exception e) {
                Logger.error("colorcall", "error : " + e);
            } catch (Error e) {
                Logger.error("colorcall", "error : " + e);
            }
            return null;
        }

        /**
         * Decoding failures, including OutOfMemoryError and a null descriptor, are logged and
         * return null. Only closing the descriptor can throw out of this method.
         */
        private Bitmap loadFilePhoto(Context context, Uri uri) throws Exception {
            AssetFileDescriptor fd = null;
            Bitmap bitmap = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            } catch (Exception e) {
                Logger.error("colorcall", "error : " + e);
            } catch (Error e) {
                Logger.error("colorcall", "error : " + e);
            }
            if (fd != null) {
                fd.close();
            }
            return bitmap;
        }
    }
}
