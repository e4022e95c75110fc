/*
 * Robolectric tests of MainActivity that drive it through the helpers in Start and check the
 * screen, the script run in the viewer, dialogs, toasts and started intents. Sign-in reads its
 * account from the signin.account system property. Room lookups and the update file go to the
 * shared ReplacementServer, whose folder and room list are reset before each test. open() must run
 * first, because the other helpers read the controller it stores, and each step that starts app
 * threads is followed by Start.settle so their results reach the main looper before the asserts.
 */
package com.belbelia.streamroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ReplacementServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String VIEWER = "https://viewer-site.example/mobile/";
  /**
   * Prefix of the script the activity runs in the viewer to hand over a profile; applied() strips
   * it and the closing parenthesis to parse the JSON argument.
   */
  private static final String APPLY = "window.streamRoomApplyGoogleProfile?.(";

  @Rule public TemporaryFolder site = new TemporaryFolder();
  private ReplacementServer server;
  private ActivityController<MainActivity> screen;

  @Before public void serve() throws Exception {
    // The server is one per JVM, so this rebinds it to this test's fresh, empty folder and an
    // empty room list. No android-version.txt exists until version() writes one.
    server = ReplacementServer.start(site.getRoot().toPath(), Map.of());
    System.clearProperty("signin.account");
  }

  private MainActivity open() throws Exception {
    screen = Start.launch();
    Start.settle();
    return screen.get();
  }

  private void later(int seconds) throws Exception {
    // Moves only the main looper's clock, so delayed posts such as the 20-second room lookup run
    // without real time passing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    Start.settle();
  }

  private static long inSeconds(long seconds) { return System.currentTimeMillis() / 1000 + seconds; }

  // Picks the account on the sign-in stand-in (null: none on the device) and taps the button.
  private void tap(String account) throws Exception {
    // With the property cleared, sign-in reports no account, "cancel" reports a closed sheet, and
    // any other value is read as the account JSON.
    if (account == null) System.clearProperty("signin.account");
    else System.setProperty("signin.account", account);
    Start.button(screen.get()).performClick();
    Start.settle();
  }

  // Signs in and gives the profile that the viewer was last handed.
  private JSONObject signIn(String id, long expires) throws Exception {
    // The expires value becomes the token's exp, which decides when the server stops accepting it.
    tap("{\"id\":\"" + id + "\",\"name\":\"Ana\",\"picture\":\"https://photos.example/ana.png\",\"expires\":" + expires + "}");
    return applied();
  }

  private JSONObject applied() throws Exception {
    String script = shadowOf(Start.viewer(screen.get())).getLastEvaluatedJavascript();
    assertTrue(script.startsWith(APPLY));
    // For APPLY + {"name":"Ana"} + ")", the substring drops the prefix and the last character,
    // leaving the JSON object.
    return new JSONObject(script.substring(APPLY.length(), script.length() - 1));
  }

  private static Set<String> keys(JSONObject json) {
    Set<String> keys = new HashSet<>();
    json.keys().forEachRemaining(keys::add);
    return keys;
  }

  private void version(String text) throws Exception { Files.writeString(site.getRoot().toPath().resolve("android-version.txt"), text); }

  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void screenShowsSignInAboveTheViewer() throws Exception {
    MainActivity activity = open();
    Button google = Start.button(activity);
    WebView viewer = Start.viewer(activity);
    assertEquals(LinearLayout.VERTICAL, ((LinearLayout) google.getParent()).getOrientation());
    assertEquals("Entrar com Google", google.getText().toString());
    assertTrue(google.isEnabled());
    assertEquals(VIEWER, viewer.getUrl());
    assertTrue(viewer.getSettings().getJavaScriptEnabled());
    assertTrue(viewer.getSettings().getDomStorageEnabled());
    assertFalse(viewer.getSettings().getAllowFileAccess());
    assertFalse(viewer.getSettings().getAllowContentAccess());
  }

  @Test public void viewerLoadsOnlyItsPage() throws Exception {
    WebView viewer = Start.viewer(open());
    WebViewClient client = shadowOf(viewer).getWebViewClient();
    for (String url : List.of(VIEWER, "https://viewer-site.example/", "https://elsewhere.example/mobile/")) {
      WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
      // The url is the failure message. Only VIEWER itself loads (false); the site root and the
      // same path on another host are both overridden (true).
      assertEquals(url, !url.equals(VIEWER), client.shouldOverrideUrlLoading(viewer, request));
    }
  }

  @Test public void signInCancelledShowsNothingAndNoAccountShowsTheError() throws Exception {
    open();
    // A closed sheet shows no toast and no account shows the error toast; neither changes the
    // button or hands the viewer a profile.
    tap("cancel");
    assertNull(ShadowToast.getTextOfLatestToast());
    tap(null);
    assertEquals("Não foi possível acessar seu perfil Google.", ShadowToast.getTextOfLatestToast());
    assertEquals("Entrar com Google", Start.button(screen.get()).getText().toString());
    assertNull(shadowOf(Start.viewer(screen.get())).getLastEvaluatedJavascript());
  }

  @Test public void signInFindsTheActiveRoom() throws Exception {
    server.rooms.put("ana", "SALA-1");
    open();
    JSONObject profile = signIn("ana", inSeconds(3600));
    assertEquals("Google conectado", Start.button(screen.get()).getText().toString());
    assertFalse(Start.button(screen.get()).isEnabled());
    assertTrue(profile.getBoolean("activeRoom"));
    assertEquals("SALA-1", profile.getString("invitation"));
    assertEquals("Ana", profile.getString("name"));
    assertEquals("https://photos.example/ana.png", profile.getString("picture"));
  }

  /**
   * Trace: sign-in finds no room, then the room is added. At 19 seconds the last profile still
   * lacks it, and at 20 the repeated lookup applies SALA-2. After pause the room is removed and 40
   * seconds pass, yet the last profile still shows it, so no lookup ran while paused.
   */
  @Test public void roomLookupRepeatsEveryTwentySecondsWhileResumed() throws Exception {
    open();
    assertFalse(signIn("bia", inSeconds(3600)).getBoolean("activeRoom"));
    server.rooms.put("bia", "SALA-2");
    later(19);
    assertFalse(applied().getBoolean("activeRoom"));
    later(1);
    assertEquals("SALA-2", applied().getString("invitation"));
    screen.pause();
    server.rooms.remove("bia");
    later(40);
    assertTrue(applied().getBoolean("activeRoom"));
  }

  @Test public void failedLookupsLeaveOnlyTheNameAndPicture() throws Exception {
    // A 2100-character invitation makes the first lookup count as failed, so the profile keeps
    // only name and picture.
    server.rooms.put("ana", "x".repeat(2100));
    open();
    long expires = inSeconds(3);
    assertEquals(Set.of("name", "picture"), keys(signIn("ana", expires)));
    // The API context is swapped for one that answers 503 with no body, so the 20-second repeat
    // fails too; the finally block restores it because the server outlives the test.
    server.http.removeContext(ReplacementServer.API);
    server.http.createContext(ReplacementServer.API, exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
    try {
      later(20);
      assertEquals(Set.of("name", "picture"), keys(applied()));
      assertEquals("Google conectado", Start.button(screen.get()).getText().toString());
    } finally {
      server.http.removeContext(ReplacementServer.API);
      server.http.createContext(ReplacementServer.API, server::api);
    }
    while (System.currentTimeMillis() / 1000 < expires) Thread.sleep(100);
    // Once exp has passed, the server answers 401, and the next profile carries expired while the
    // button is enabled again.
    later(20);
    assertEquals(Set.of("expired", "name", "picture"), keys(applied()));
    assertEquals("Entrar com Google", Start.button(screen.get()).getText().toString());
    assertTrue(Start.button(screen.get()).isEnabled());
  }

  @Test public void newerVersionOffersTheUpdate() throws Exception {
    version("2\n");
    open();
    assertEquals("Atualização disponível", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test public void updateCheckIgnoresSameUnreadableOrMissingVersions() throws Exception {
    // "1" and the padded 17-character text show no dialog, though the latter trims to 2. "v2" is
    // not a number, and the empty entry means no file. The message names the failing case.
    for (String text : List.of("1", "v2", "2" + " ".repeat(16), "")) {
      // Empty must come last, because the file it deletes exists only since an earlier case wrote
      // it.
      if (text.isEmpty()) Files.delete(site.getRoot().toPath().resolve("android-version.txt"));
      else version(text);
      open();
      assertNull(text, ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test public void updateAsksForInstallPermissionFirst() throws Exception {
    version("2");
    MainActivity activity = open();
    // With install permission off, accepting the update leads to the permission dialog and then to
    // the unknown-sources settings for this package.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Permitir atualizações", shadowOf(permission).getTitle().toString());
    click(permission, AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.belbelia.streamroom", settings.getDataString());
  }

  @Test public void updateDownloadOpensTheInstallerOrReportsFailure() throws Exception {
    version("2");
    MainActivity activity = open();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Baixando atualização…", ShadowToast.getTextOfLatestToast());
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals("https://viewer-site.example/StreamRoom-Android-teste.apk", shadowOf(request).getUri().toString());
    // A second passes while the download is still pending, so the install intent appears only
    // after the status reads successful and another second runs the check.
    later(1);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    later(1);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // Pausing and resuming runs the update check again, so the dialog is offered a second time and
    // the new download is request 1.
    screen.pause().resume();
    Start.settle();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
    later(1);
    assertEquals("Não foi possível abrir a atualização.", ShadowToast.getTextOfLatestToast());
  }
}
