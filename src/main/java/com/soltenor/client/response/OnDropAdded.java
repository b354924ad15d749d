/*
 * Callback given the Drop the server returned after a successful upload.
 */
package com.soltenor.client.response;

import com.soltenor.client.model.Drop;

public interface OnDropAdded {
    public void onDropAdded(Drop drop);
}
