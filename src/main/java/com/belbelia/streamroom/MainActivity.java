/*
 * Hosts one fixed viewer page in a WebView below a Google sign-in button and keeps the two showing
 * the same account. While the activity is resumed, a self-reposting task calls
 * GoogleProfile.refresh every 20 seconds, and applyGoogleProfile pushes each result to both the
 * button and the page. Each resume with no download pending also starts a background version
 * check. If the server number exceeds the installed versionCode, a dialog offers the APK,
 * DownloadManager fetches it, and a one-second poll hands the finished file to the package
 * installer. updateDownload is the shared state: -1 means no download is in flight.
 */
package com.belbelia.streamroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String SITE = "https://viewer-site.example";
  private static final String VIEWER = SITE + "/mobile/";

  private WebView viewer;
  private GoogleProfile googleProfile;
  private Button google;

  private final Handler roomHandler = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper, so the callback and the reschedule stay on the UI thread; because it
   * re-posts itself, only removeCallbacks in onPause stops the chain.
   */
  private final Runnable refreshRoom = new Runnable() {
    @Override public void run() {
      googleProfile.refresh(json -> applyGoogleProfile(json));
      roomHandler.postDelayed(this, 20_000);
    }
  };

  private final Handler updateHandler = new Handler(Looper.getMainLooper());
  /**
   * DownloadManager id of the pending APK, or -1 when none; it blocks a second enqueue and
   * suppresses the version check on resume.
   */
  private long updateDownload = -1;

  // Keeps the Android button and the hosted viewer showing the same account.
  private void applyGoogleProfile(JSONObject json) {
    google.setText(googleProfile.connected() ? "Google conectado" : "Entrar com Google");
    google.setEnabled(!googleProfile.connected());
    // The page is told only while the WebView shows exactly the viewer URL, though the button
    // above is always updated; the optional call means a page without the hook simply ignores it.
    if (!VIEWER.equals(viewer.getUrl())) return;
    viewer.evaluateJavascript(
        "window.streamRoomApplyGoogleProfile?.(" + json + ")",
        null);
  }

  private void checkForUpdate() {
    // Network work runs off the main thread, and the dialog is posted back with runOnUiThread.
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(SITE + "/android-version.txt").openConnection();
        // Redirects are not followed, so any 3xx answer fails the 200 test and ends the check
        // silently.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(5000);
        if (c.getResponseCode() != 200) return;
        // Reads one byte at a time into 16 bytes; a body of "42\n" gives n = 3, trims to "42" and
        // parses as 42.
        byte[] b = new byte[16];
        int n = 0;
        try (InputStream in = c.getInputStream()) {
          for (int v; (v = in.read()) != -1; n++) {
            // A version file longer than the buffer is ignored.
            if (n == b.length) return;
            b[n] = (byte) v;
          }
        }
        int remote = Integer.parseInt(new String(b, 0, n, StandardCharsets.US_ASCII).trim());
        int local = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        if (remote > local) runOnUiThread(() -> {
          // The thread may finish after the user has left, and showing a dialog on a finishing
          // activity would fail.
          if (isFinishing() || isDestroyed()) return;
          new AlertDialog.Builder(this)
              .setTitle("Atualização disponível")
              .setMessage("Baixe a nova versão do StreamRoom e confirme a instalação no Android.")
              .setNegativeButton("Agora não", null)
              .setPositiveButton("Baixar atualização", (d, w) -> openUpdate())
              .show();
        });
      } catch (IOException | PackageManager.NameNotFoundException | NumberFormatException ignored) {
      } finally { if (c != null) c.disconnect(); }
    }, "streamroom-update-check").start();
  }

  private void openUpdate() {
    // Without install permission nothing is enqueued; the user is sent to the per-app
    // unknown-sources screen and must tap download again afterwards.
    if (!getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(this)
          .setTitle("Permitir atualizações")
          .setMessage("Autorize o StreamRoom a instalar atualizações. Depois volte ao app e toque em Baixar atualização.")
          .setNegativeButton("Cancelar", null)
          .setPositiveButton("Abrir configurações", (d, w) -> startActivity(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
          .show();
      return;
    }
    if (updateDownload != -1) return;
    DownloadManager downloads = getSystemService(DownloadManager.class);
    DownloadManager.Request request = new DownloadManager.Request(
        Uri.parse(SITE + "/StreamRoom-Android-teste.apk"));
    request.setTitle("Atualização do StreamRoom");
    request.setMimeType("application/vnd.android.package-archive");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    updateDownload = downloads.enqueue(request);
    Toast.makeText(this, "Baixando atualização…", Toast.LENGTH_SHORT).show();
    // Starts a once-per-second status poll for the enqueued id.
    updateHandler.postDelayed(this::checkDownload, 1000);
  }

  private void checkDownload() {
    DownloadManager downloads = getSystemService(DownloadManager.class);
    // On success the id is reset before launching the installer. Pending, running or paused
    // statuses repost the poll. A failure, a missing row, a null URI or no installer activity all
    // fall through to the reset and error toast below.
    try (Cursor c = downloads.query(new DownloadManager.Query().setFilterById(updateDownload))) {
      if (c != null && c.moveToFirst()) {
        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
          Uri apk = downloads.getUriForDownloadedFile(updateDownload);
          updateDownload = -1;
          if (apk != null) try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // Skips the error toast after a successful hand-off.
            return;
          } catch (ActivityNotFoundException ignored) {
          }
        } else if (status != DownloadManager.STATUS_FAILED) {
          updateHandler.postDelayed(this::checkDownload, 1000);
          return;
        }
      }
    }
    updateDownload = -1;
    Toast.makeText(this, "Não foi possível abrir a atualização.", Toast.LENGTH_LONG).show();
  }

  @Override protected void onResume() {
    super.onResume();
    // Removing first keeps a single refresh chain even if resumes repeat; post runs the first
    // refresh right away.
    roomHandler.removeCallbacks(refreshRoom); roomHandler.post(refreshRoom);
    if (updateDownload == -1) checkForUpdate();
  }
  @Override protected void onPause() {
    roomHandler.removeCallbacks(refreshRoom); super.onPause();
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    viewer = new WebView(this);
    viewer.setBackgroundColor(0xff14131c);
    viewer.getSettings().setJavaScriptEnabled(true);
    viewer.getSettings().setDomStorageEnabled(true);
    viewer.getSettings().setAllowFileAccess(false);
    viewer.getSettings().setAllowContentAccess(false);
    viewer.getSettings().setMediaPlaybackRequiresUserGesture(false);
    viewer.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
        // Returning true cancels the load, so any link other than the exact viewer address, even
        // another page of the same site, goes nowhere.
        return !VIEWER.equals(r.getUrl().toString());
      }
    });
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    googleProfile = new GoogleProfile(this);
    google = new Button(this);
    google.setText("Entrar com Google");
    google.setOnClickListener(v -> googleProfile.choose(this::applyGoogleProfile));
    page.addView(google);
    // Height 0 with weight 1 lets the WebView take all space below the button.
    page.addView(viewer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // Pads the page by the system bar insets and consumes them so content stays clear of the bars.
    page.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    setContentView(page);
    viewer.loadUrl(VIEWER);
  }

  @Override protected void onDestroy() {
    // Detaches the WebView before destroying it, and cancels pending download polls so
    // checkDownload never runs on a destroyed activity.
    setContentView(new FrameLayout(this));
    updateHandler.removeCallbacksAndMessages(null);
    viewer.destroy(); super.onDestroy();
  }
}
