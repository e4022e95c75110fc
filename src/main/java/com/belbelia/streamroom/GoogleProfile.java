/*
 * Signs the user in with a Google account through Credential Manager, then asks the server on a
 * background thread whether that account already has an active room, and returns a JSON result on
 * the UI thread. choose makes a fresh nonce and gets an ID token, thisProfile stores the token,
 * nonce and profile, and refresh starts findActiveRoom unless a lookup is already running. The
 * worker thread reads only its own arguments and writes only its local status object. The stored
 * fields are changed in callbacks posted to the UI thread. The consumer receives activeRoom, plus
 * invitation when a room is active, expired on a 401, and name and picture.
 */
package com.belbelia.streamroom;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// Escolha da conta Google no Credential Manager e consulta ao servidor se há sala ativa.
// Credencial e nonce vão para a api; o resultado (sala ativa, convite, nome, foto) volta pro chamador.
final class GoogleProfile {
    private static final String WEB_CLIENT = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private final Activity activity;
    /**
     * True from the moment refresh starts a lookup until the callback for the current token runs
     * or a new sign-in resets it, so overlapping lookups for one token are skipped.
     */
    private boolean checking;
    /**
     * A null credential means no sign-in. The credential, nonce and profile are set together and
     * cleared together when the server answers 401.
     */
    private String credential, nonce;
    private JSONObject profile;

    // Há perfil google conectado com token.
    boolean connected() { return credential != null; }

    // Pede pra api ver se já existe sala do dono; ignora se já há consulta em andamento.
    void refresh(Consumer<JSONObject> consumer) {
        if (!connected()) return;
        if (checking) return;
        // Set on the UI thread; cleared in the callback of findActiveRoom, or by a new sign-in.
        checking = true;
        findActiveRoom(credential, nonce, profile, consumer);
    }

    GoogleProfile(Activity activity) { this.activity = activity; }

    void choose(Consumer<JSONObject> found) {
        // 32 random bytes encoded URL-safe, without padding or line breaks, give a 43-character
        // nonce, because 256 bits at 6 bits per character round up to 43.
        byte[] rawNonce = new byte[32];
        new SecureRandom().nextBytes(rawNonce);
        String nonce = Base64.encodeToString(rawNonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        var option = new GetSignInWithGoogleOption.Builder(WEB_CLIENT).setNonce(nonce).build();
        var request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        var manager = CredentialManager.create(activity);
        // Passing activity::runOnUiThread as the executor runs onResult and onError on the UI
        // thread, so thisProfile updates the fields there. The null cancellation signal means this
        // request is not cancelled from here.
        manager.getCredentialAsync(activity, request, null, activity::runOnUiThread, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override public void onResult(GetCredentialResponse result) {
                if (activity.isDestroyed()) return;
                try {
                    if (!(result.getCredential() instanceof CustomCredential)) { showError(); return; }
                    var credential = (CustomCredential) result.getCredential();
                    // Only a Google ID token credential is accepted. Any other type, or a failure
                    // in createFrom or put, shows the toast and leaves any earlier sign-in as it
                    // was.
                    if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) { showError(); return; }
                    var google = GoogleIdTokenCredential.createFrom(credential.getData());
                    JSONObject profile = new JSONObject();
                    profile.put("name", google.getDisplayName());
                    if (google.getProfilePictureUri() != null) profile.put("picture", google.getProfilePictureUri().toString());
                    thisProfile(google.getIdToken(), nonce, profile, found);
                } catch (Exception exception) { showError(); }
            }
            @Override public void onError(GetCredentialException exception) {
                // The user dismissing the account picker shows no message.
                if (!(exception instanceof GetCredentialCancellationException)) showError();
            }
        });
    }

    private void thisProfile(String credential, String nonce, JSONObject profile, Consumer<JSONObject> found) {
        // The token, nonce and profile are kept so a later refresh can query again without a new
        // sign-in. A new sign-in looks up at once, even while an older lookup still runs.
        this.credential = credential; this.nonce = nonce; this.profile = profile;
        // Cleared so that the refresh below is not skipped. A still-running older lookup is later
        // ignored because its token no longer matches.
        checking = false;
        refresh(found);
    }

    private void findActiveRoom(String credential, String nonce, JSONObject profile, Consumer<JSONObject> found) {
        new Thread(() -> {
            JSONObject status = new JSONObject();
            HttpURLConnection connection = null;
            try {
                JSONObject dto = new JSONObject();
                dto.put("operation", "find");
                dto.put("credential", credential);
                dto.put("nonce", nonce);
                byte[] body = dto.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL("https://streamroom.example/v2/account/active-room").openConnection();
                // Redirects are not followed, so a 3xx code is neither 200 nor 401 and leaves
                // status empty. The 6-second limits keep the worker thread from waiting without
                // bound.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(6000); connection.setReadTimeout(6000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setFixedLengthStreamingMode(body.length);
                try (var output = connection.getOutputStream()) { output.write(body); }
                int code = connection.getResponseCode();
                // Any code other than 200 or 401 leaves status empty, and the consumer reads that
                // as no active room.
                if (code == 401) status.put("expired", true);
                if (code == 200) {
                    try (var input = connection.getInputStream(); var output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[512]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Resposta limitada a 2 KB.
                            if (output.size() + count > 2048) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                        // An oversized body, malformed JSON or a missing invitation throws into
                        // the empty catch. When active is true but invitation is absent,
                        // activeRoom stays true and no invitation is added.
                        JSONObject response = new JSONObject(output.toString("UTF-8"));
                        status.put("activeRoom", response.optBoolean("active"));
                        if (response.optBoolean("active")) status.put("invitation", response.getString("invitation"));
                    }
                }
            } catch (Exception exception) {}
            finally { if (connection != null) connection.disconnect(); }
            activity.runOnUiThread(() -> {
                // A lookup for a token that a newer sign-in has replaced is dropped; the newer one reports.
                if (!credential.equals(this.credential)) return;
                // Cleared before the destroyed check, so a result that arrives after the activity
                // is gone still ends the lookup but reaches no consumer.
                checking = false;
                if (activity.isDestroyed()) return;
                // After a 401, connected() turns false and refresh does nothing until choose runs
                // again. This result still carries the name and picture of the captured profile.
                if (status.optBoolean("expired")) { this.credential = null; this.nonce = null; this.profile = null; }
                try {
                    // Without a display name, "Jogador" is used. Without a picture, the value is
                    // an empty string.
                    status.put("name", profile.optString("name", "Jogador"));
                    status.put("picture", profile.optString("picture", ""));
                } catch (JSONException ignored) {}
                found.accept(status);
            });
        }, "streamroom-active-room").start();
    }

    /**
     * Skipped once the activity is destroyed, since a toast there would show against a dead
     * context.
     */
    private void showError() { if (!activity.isDestroyed()) Toast.makeText(activity, "Não foi possível acessar seu perfil Google.", Toast.LENGTH_LONG).show(); }
}
