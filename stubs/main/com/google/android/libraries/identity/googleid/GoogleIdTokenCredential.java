// Stand-in for the Sign in with Google credential (see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String ID_TOKEN = "id_token", DISPLAY_NAME = "display_name", PICTURE = "picture";
    private final Bundle data;

    private GoogleIdTokenCredential(Bundle data) { this.data = data; }

    /**
     * Wraps any bundle unchecked, where the library's createFrom throws
     * GoogleIdTokenParsingException for data it can't read.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) { return new GoogleIdTokenCredential(data); }

    public String getIdToken() { return data.getString(ID_TOKEN); }

    public String getDisplayName() { return data.getString(DISPLAY_NAME); }

    public Uri getProfilePictureUri() {
        String picture = data.getString(PICTURE);
        return picture == null ? null : Uri.parse(picture);
    }
}
