// Stand-in for Credential Manager's failure (see CredentialManager): no account, or one that can't be read.
package androidx.credentials.exceptions;

/**
 * Concrete here; the library's GetCredentialException is abstract and also carries a type string.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) { super(message); }
}
