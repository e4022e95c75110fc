// Stand-in for Credential Manager's typed credential (see CredentialManager).
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential {
    private final String type;
    private final Bundle data;

    /**
     * Package-private here; the library's constructor is public and its class extends Credential.
     */
    CustomCredential(String type, Bundle data) { this.type = type; this.data = data; }

    public String getType() { return type; }

    public Bundle getData() { return data; }
}
