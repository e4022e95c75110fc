// Stand-in for Credential Manager's cancel (see CredentialManager): the person closed the account sheet.
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
