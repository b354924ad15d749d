package com.soltenor.client.utils;

import android.os.Message;

public class HandlerMessageParser {
    /**
     * Success means what is not 2 and obj is a non-null String; an obj of another type counts as
     * failure.
     */
    public static boolean isMessageSuccessful(Message msg) {
        boolean isSuccess = false;

        if (msg.what != 2) {
            try {
                String nResponse = (String) msg.obj;
                if (nResponse != null) isSuccess = true;
            } catch (Exception e) {}
        }

        return isSuccess;
    }
}
