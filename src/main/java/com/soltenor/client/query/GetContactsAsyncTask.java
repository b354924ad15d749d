/*
 * Background task that queries the contacts provider for every phone row and turns each number
 * into E164 using the user's region code. It delivers the resulting Contact list, along with the
 * user, to the delegate on the main thread. A contact with several numbers gives one entry per
 * row.
 */
package com.soltenor.client.query;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.soltenor.client.model.Contact;
import com.soltenor.client.model.User;
import com.soltenor.client.response.ContactsAsyncResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's contacts off the main thread and hands them to the delegate. Numbers are
 * made E164 with the user's region; a number that does not parse is sent as it is.
 */
public class GetContactsAsyncTask extends AsyncTask<Void, Void, List<Contact>> {
    private User user;
    private Context context;
    private ContactsAsyncResponse delegate;

    public GetContactsAsyncTask(User user, Context context, ContactsAsyncResponse delegate) {
        this.user = user;
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    protected List<Contact> doInBackground(Void... params) {
        List<Contact> contacts = new ArrayList<Contact>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // Asks only for the display name and the number, so below column 0 is the name and column
        // 1 is the number.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A null cursor gives an empty list, and the delegate is still called with it.
        if (cursor == null) {
            return contacts;
        }
        while (cursor.moveToNext()) {
            String phone = cursor.getString(1);
            try {
                // For example, with a US region "(415) 555-0002" becomes "+14155550002"; when
                // parsing fails, phone keeps the raw text from the row.
                phone = phoneNumberUtil.format(phoneNumberUtil.parse(phone, user.getRegionCode()),
                        PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
            }
            contacts.add(new Contact(cursor.getString(0), phone));
        }
        // Closed only after every row has been read; the list no longer depends on the cursor.
        cursor.close();
        return contacts;
    }

    @Override
    protected void onPostExecute(List<Contact> contacts) {
        // Runs on the main thread after doInBackground returns, passing the user back together
        // with the list.
        delegate.processFinish(user, contacts);
    }
}
