// Stand-in for the instance ID library of Google Play services, which no registry here serves.
// It hands out a push token made here for this app instance and sender; no push service is reached.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token on each call for one app instance, sender and scope. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("MISSING_SENDER");
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        // The extras bundle is ignored here, whereas the library's getToken sends it along with
        // the token request to the push service.
        return UUID.nameUUIDFromBytes((id + ":" + senderId + ":" + scope).getBytes()).toString();
    }
}
