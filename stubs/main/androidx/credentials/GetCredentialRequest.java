// Stand-in for Credential Manager's request (see CredentialManager): it carries the Sign in with Google option.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

public final class GetCredentialRequest {
    final GetSignInWithGoogleOption option;

    private GetCredentialRequest(GetSignInWithGoogleOption option) { this.option = option; }

    public static final class Builder {
        private GetSignInWithGoogleOption option;

        /**
         * Replaces any earlier option, where the library's builder adds each option to a list.
         */
        public Builder addCredentialOption(GetSignInWithGoogleOption option) { this.option = option; return this; }

        public GetCredentialRequest build() { return new GetCredentialRequest(option); }
    }
}
