// Stand-in for Credential Manager and the device's account sheet (a sign-in service, not rebuilt here).
// Whoever runs the app picks the account in the system property signin.account: a JSON object
// {"id", "name", "picture", "expires" (epoch seconds)}, or "cancel" for a person who closes the sheet.
// The ID token it issues is the base64url JSON of the account's claims and the request's nonce,
// with no signature, so that the api's replacement in stubs/ can read and check it.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /**
     * The context and cancellation signal are ignored, and the result is handed to the executor at
     * once. The library's manager instead shows the account selector, can be stopped through the
     * signal, and reports a missing account as NoCredentialException.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String picked = System.getProperty("signin.account");
        GetCredentialException error = picked == null ? new GetCredentialException("No Google account on this device.")
                : "cancel".equals(picked) ? new GetCredentialCancellationException("The account sheet was closed.") : null;
        if (error == null) try {
            JSONObject account = new JSONObject(picked);
            JSONObject claims = new JSONObject()
                    .put("sub", account.getString("id"))
                    .put("name", account.getString("name"))
                    .put("picture", account.optString("picture", null))
                    .put("exp", account.getLong("expires"))
                    .put("nonce", request.option.nonce);
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.ID_TOKEN, Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)));
            data.putString(GoogleIdTokenCredential.DISPLAY_NAME, claims.getString("name"));
            data.putString(GoogleIdTokenCredential.PICTURE, claims.optString("picture", null));
            var response = new GetCredentialResponse(new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
            executor.execute(() -> callback.onResult(response));
            return;
        } catch (JSONException exception) {
            error = new GetCredentialException("The picked account can't be read: " + exception.getMessage());
        }
        GetCredentialException failure = error;
        executor.execute(() -> callback.onError(failure));
    }
}
