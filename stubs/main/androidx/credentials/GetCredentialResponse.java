// Stand-in for Credential Manager's response (see CredentialManager).
package androidx.credentials;

public final class GetCredentialResponse {
    private final CustomCredential credential;

    GetCredentialResponse(CustomCredential credential) { this.credential = credential; }

    /**
     * Typed as CustomCredential here; the library's getCredential returns the base Credential.
     */
    public CustomCredential getCredential() { return credential; }
}
