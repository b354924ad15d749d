package com.soltenor.client.utils;

import android.os.Message;

public class HandlerMessageParser {
    /**
     * Success means what is not REQUEST_FAILURE and obj is a non-null String; an obj of another
     * type counts as failure.
     */
    public static boolean isMessageSuccessful(Message msg) {
        boolean isSuccess = false;

        if (msg.what != RequestPrefetcher.REQUEST_FAILURE) {
            try {
                String response = (String) msg.obj;
                if (response != null) isSuccess = true;
            } catch (Exception e) {}
        }

        return isSuccess;
    }
}
