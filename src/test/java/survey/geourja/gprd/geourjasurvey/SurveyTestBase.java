/*
 * Base for the app's Robolectric tests. Before each test it nulls the app's static singletons by
 * reflection and starts the local survey server from the seed file; after each test it stops the
 * server and restores the default locale. Its static helpers find views by walking the whole
 * window tree, then act as a user would, running the main looper after each action so posted work
 * and server answers are handled before the next check. Higher helpers build on each other: login
 * feeds homeWithFeeder, which feeds openFromHome.
 */
package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import surveyserver.SurveyServer;

/**
 * Starts the survey server stand-in on the port the string resources name, clears the app's
 * singletons between tests and drives screens as a user does: buttons by their text, spinners by
 * their items, dialogs by their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SurveyTestBase {
    /**
     * The junior engineer account used by most tests.
     */
    static final String JE = "1001", JE_PASS = "je@1001";
    SurveyServer server;

    @Before
    public void startServer() throws Exception {
        // The singletons keep the database helper, request queue and forms between tests, so each
        // is nulled. The fields are named as strings, so renaming one makes this throw
        // NoSuchFieldException.
        for (Object[] s : new Object[][]{{DBHelper.class, "sInstance"}, {VolleySingleton.class, "mInstance"}, {SurveyFieldsSingleton.class, "mInstance"}, {SurveyFieldsSingleton.class, "formFieldJson"}}) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new SurveyServer(SurveyServer.PORT, "stubs/surveyserver/seed.json");
    }

    /**
     * Captured once when the class loads and restored after every test, so a locale change made by
     * app code does not leak into the next test.
     */
    static final java.util.Locale LOCALE = java.util.Locale.getDefault();

    @After
    public void stopServer() {
        server.stop();
        java.util.Locale.setDefault(LOCALE);
    }

    /** Runs the main looper until the condition holds (server answers come in on it). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each advancing the looper clock 20 ms and sleeping 20 ms of real time.
        // Server threads therefore get at least 10 s before the test fails with the name of what
        // it waited for.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs what is due on the main looper, with a frame so that new views are laid out. */
    static void idle() {
        // Advancing the clock by 20 ms instead of only running due tasks also runs delayed posts
        // and a frame.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /**
     * Depth-first and including the root, so tree order decides which of two equal buttons tap()
     * finds first.
     */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    /** Taps the visible button with this text, as a user does. */
    static void tap(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView())) {
            // isShown() also needs every ancestor visible, so buttons of hidden layouts are
            // skipped. performClick() returns true only when a click listener is set.
            if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.isShown()) {
                assertTrue(v.performClick());
                idle();
                return;
            }
        }
        throw new AssertionError("no visible button " + text);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares each item's toString() and returns -1 when absent; choose() turns that into an
     * AssertionError.
     */
    static int position(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                return i;
            }
        }
        return -1;
    }

    static void choose(Spinner spinner, String item) {
        int i = position(spinner, item);
        if (i < 0) {
            throw new AssertionError("no item " + item + " in spinner");
        }
        // The selection is set without animation, and the looper is run so the spinner's selection
        // listener fires before the next step.
        spinner.setSelection(i, false);
        idle();
    }

    /** Answers every field of a drawn survey form with its first real option, or the given one. */
    static void fillForm(LinearLayout form, String... tagValues) {
        // Three passes are made because an answer can draw new dependent spinners that the next
        // pass then answers. Untagged spinners are skipped, index 0 is passed over as the
        // placeholder, and a later pair for the same tag wins.
        for (int round = 0; round < 3; round++) {
            for (View v : views(form)) {
                if (v instanceof Spinner && v.getTag() != null) {
                    Spinner spinner = (Spinner) v;
                    String value = spinner.getItemAtPosition(1).toString();
                    for (int i = 0; i < tagValues.length; i += 2) {
                        if (tagValues[i].equals(v.getTag())) {
                            value = tagValues[i + 1];
                        }
                    }
                    // Only a spinner whose selection differs is set, so repeat passes do not fire
                    // listeners again and redraw fields.
                    if (!spinner.getSelectedItem().toString().equals(value)) {
                        choose(spinner, value);
                    }
                }
            }
        }
    }

    /** Find, pick what to search, type the value, Go. */
    static void search(Activity screen, int items, int field, String item, String value) {
        tap(screen, "Find");
        choose((Spinner) screen.findViewById(items), item);
        type(screen, field, value);
        tap(screen, "Go");
    }

    static String lastToast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        // The looper is run after the click so that a dialog the button opens, or a request it
        // starts, is posted before the next check.
        dialog.getButton(which).performClick();
        idle();
    }

    static GoogleMap map(android.support.v4.app.FragmentActivity activity, int id) {
        // A one-element array carries the map out of the callback, and idle() lets getMapAsync
        // deliver it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        assertNotNull(map[0]);
        return map[0];
    }

    static Marker marker(GoogleMap map, String snippetPart) {
        for (Marker m : map.markers) {
            // Returns the first snippet containing the part, so callers end the part with a colon:
            // "hl:2:" does not match a snippet "hl:21:".
            if (m.getSnippet() != null && m.getSnippet().contains(snippetPart)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + snippetPart);
    }

    /** Logs in from the launcher screen and returns the intent that opens Home. */
    static Intent login(String company, String user, String pass) throws InterruptedException {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        choose((Spinner) login.findViewById(R.id.log_spnCmp), company);
        type(login, R.id.log_txtUname, user);
        type(login, R.id.log_txtPass, pass);
        tap(login, "Login");
        // The wait ends only when Home has been started and the forms have loaded. peek leaves the
        // intent queued so get can return it.
        waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null && SurveyFieldsSingleton.formFieldJson != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Sends a record to the server as the app's uploads do and returns its answer. */
    static org.json.JSONObject send(String endpoint, String json) throws Exception {
        // The JSON is URL-encoded into the data query parameter, and the server's answer must
        // itself be a JSON object.
        return get(endpoint + "?data=" + java.net.URLEncoder.encode(json, "utf-8"));
    }

    static org.json.JSONObject get(String request) throws Exception {
        // Requests always go to loopback on the server's port, under the /survey_api/ path.
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + SurveyServer.PORT + "/survey_api/" + request);
        try (java.io.InputStream in = url.openStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Picks a feeder through Home's Change Feeder menu, as a user does, and saves it. */
    static void selectFeeder(final Home home, final String substation, final String feeder) throws InterruptedException {
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.hom_mnu_chngFdr);
        final Spinner sst = home.findViewById(R.id.hm_spnSst), fdr = home.findViewById(R.id.hm_spnFdr);
        waitFor("feeders", () -> {
            // Lists fill as server answers arrive, so each round chooses the station and feeder
            // only once they appear past the placeholder at index 0. The wait ends when both are
            // selected and Home has the feeder's id.
            if (position(sst, substation) > 0 && !substation.equals(sst.getSelectedItem())) {
                choose(sst, substation);
            }
            if (position(fdr, feeder) > 0 && !feeder.equals(fdr.getSelectedItem())) {
                choose(fdr, feeder);
            }
            return substation.equals(sst.getSelectedItem()) && feeder.equals(fdr.getSelectedItem()) && home.feederIds.containsKey(feeder);
        });
        tap(home, "Save");
    }

    /** Home after a login, with the GIDC feeder (5102) stored as the selected one, as Save stores it. */
    static Home homeWithFeeder() throws InterruptedException {
        return homeWithFeeder(JE, JE_PASS, "GIDC", "5102");
    }

    static Home homeWithFeeder(String user, String pass, String feeder, String feederId) throws InterruptedException {
        Intent intent = login("UGVCL", user, pass);
        // The selection is written before Home is built, so Home reads this feeder when it starts.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).updateFeederSelection("UGVCL", "Mehsana Circle", "Kalol Division",
                "Kalol Subdivision", "Kalol 66KV", feeder, feederId);
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the permission request
        }
        return home;
    }

    /** Opens a screen from Home's button, as a user does. */
    static Intent openFromHome(String button) throws InterruptedException {
        // Needs a feeder stored first, since the survey screens are opened for a selected feeder.
        Home home = homeWithFeeder();
        tap(home, button);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails with the button's text when the tap started nothing.
        assertNotNull(button, intent);
        return intent;
    }

    static Home home() throws InterruptedException {
        // Home right after login, with no feeder selection stored.
        return Robolectric.buildActivity(Home.class, login("UGVCL", JE, JE_PASS)).setup().get();
    }
}
