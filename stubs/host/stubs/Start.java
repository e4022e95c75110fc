// The start. On a device Android's launcher starts MainActivity; here Robolectric hosts it. This runs the
// replacement server with a site folder and room list (-Dsite, -Drooms; stubs/site and stubs/rooms.properties
// by default) and the account given in -Dsignin.account, launches MainActivity as the launcher would, lets
// its resume work run and prints what the screen shows. `mvn -q test -Dtest=Start` runs it; a plain
// `mvn test` leaves it out, as its name is not a test's.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belbelia.streamroom.MainActivity;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test public void start() throws Exception {
        Properties rooms = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("rooms", "stubs/rooms.properties")))) {
            rooms.load(in);
        }
        ReplacementServer.start(Path.of(System.getProperty("site", "stubs/site")), rooms);
        MainActivity activity = launch().get();
        settle();
        Button google = button(activity);
        System.out.println("Button: " + google.getText() + (google.isEnabled() ? " (enabled)" : " (disabled)"));
        System.out.println("Viewer: " + viewer(activity).getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    // Created, started and resumed from the launcher's intent.
    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Waits for the app's own threads (update check, room lookup), then runs what they handed the UI thread.
    public static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("streamroom-")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Button button(MainActivity activity) { return (Button) page(activity).getChildAt(0); }

    public static WebView viewer(MainActivity activity) { return (WebView) page(activity).getChildAt(1); }

    private static LinearLayout page(MainActivity activity) {
        return (LinearLayout) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }
}
