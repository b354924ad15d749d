/*
 * Callback through which a finished contact load returns the user and the contacts it read.
 */
package com.soltenor.client.response;

import com.soltenor.client.model.Contact;
import com.soltenor.client.model.User;

import java.util.List;

public interface ContactsAsyncResponse {
    public void processFinish(User user, List<Contact> output);
}
