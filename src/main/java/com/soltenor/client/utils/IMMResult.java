/*
 * Result receiver built with no handler, so any result is delivered on whichever thread sends it.
 */
package com.soltenor.client.utils;

import android.os.ResultReceiver;

/**
 * Receives the input method's answer to a request to show the soft keyboard.
 */
public class IMMResult extends ResultReceiver {

    public IMMResult() {
        super(null);
    }
}
