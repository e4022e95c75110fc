// Stand-in for the Sign in with Google option (see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid;

public final class GetSignInWithGoogleOption {
    public final String nonce;

    private GetSignInWithGoogleOption(String nonce) { this.nonce = nonce; }

    public static final class Builder {
        private String nonce;

        /**
         * Drops the server client id, which the library's option keeps.
         */
        public Builder(String serverClientId) {}

        public Builder setNonce(String nonce) { this.nonce = nonce; return this; }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(nonce); }
    }
}
