// Stand-in for the push messaging library of Google Play services, which no registry here serves:
// only the scope constant that RegistrationIntentService passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
