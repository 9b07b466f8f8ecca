/*
 * Checks the login flow against the local survey server. Login sends the credentials, the answer
 * opens Home with the user's office, and the forms definition is cached in shared preferences so a
 * later start works with the server down. Some tests stop the shared server, and each of these
 * starts a new one on the same port, because the base class stops whatever the server field holds
 * after every test. The rest follow Home's menu and buttons to About, Logout, the web dashboard
 * and the Flutter shell activity.
 */
package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.android.FlutterActivity;

public class LoginTest extends SurveyTestBase {

    @Test
    public void launcherOpensLoginWithItsControls() {
        // The intent is resolved from the manifest's launcher entry, so this checks which activity
        // the app actually starts with.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("survey.geourja.gprd.geourjasurvey");
        Login login = (Login) Robolectric.buildActivity(Login.class, launch).setup().get();
        Spinner company = login.findViewById(R.id.log_spnCmp);
        // The company list holds four entries and opens on the first.
        assertEquals(4, company.getCount());
        assertEquals("UGVCL", company.getSelectedItem());
        assertTrue(login.findViewById(R.id.log_txtUname).isShown());
        assertTrue(login.findViewById(R.id.log_txtPass).isShown());
        // With no stored login, Login starts nothing by itself.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginOpensHomeWithTheUsersOfficeAndCachesTheForms() throws Exception {
        Intent intent = login("UGVCL", JE, JE_PASS);
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        // The welcome line joins the user's name, designation and office with commas.
        assertEquals("Welcome,Ravi Patel , Junior Engineer , Kalol Subdivision", text(home, R.id.hm_txtWelcm));
        assertEquals("UG1001", text(home, R.id.hm_txtUsername));
        assertEquals("Kalol Division", text(home, R.id.hm_txtDiv));
        assertEquals("Kalol Subdivision", text(home, R.id.hm_txtSdn));
        assertEquals("UG1001", DBHelper.getInstance(home).getLoggedInUser().get("username"));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals("Mehsana Circle", prefs.getString("circle", ""));
        // The forms version and the forms JSON are cached in preferences at login;
        // cachedFormsAreUsedWhenTheServerIsDown relies on that cache.
        assertEquals("2.0", prefs.getString("curVerSurveyFields", ""));
        assertTrue(new JSONObject(prefs.getString("surveyFields", "")).has("HT Line Survey"));
    }

    @Test
    public void aCircleLevelLoginStoresNoLowerOffice() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, login("DGVCL", "3003", "se@3003")).setup().get();
        assertEquals("Surat Circle", text(home, R.id.hm_txtCir));
        // The default "x" shows the division key was written as an empty string for a circle-level
        // user, not left absent.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(home).getString("division", "x"));
        assertEquals("Surat Circle", DBHelper.getInstance(home).getSelectedFeeder().get("circle"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.log_txtUname, JE);
        type(login, R.id.log_txtPass, "wrong");
        tap(login, "Login");
        // The server's error text is shown as a toast, and no user row is written.
        waitFor("answer", () -> "Invalid employee number or password".equals(lastToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(DBHelper.getInstance(login).getLoggedInUser().get("username"));
    }

    @Test
    public void thePasswordTravelsInTheRequestBodyNotItsAddress() throws Exception {
        // The regular server is stopped to free the port for a raw capture server on loopback.
        server.stop();
        final String[] seen = new String[2]; // address, body
        com.sun.net.httpserver.HttpServer capture = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), surveyserver.SurveyServer.PORT), 0);
        capture.createContext("/", ex -> {
            // The body is stored before the address because waitFor polls seen[0]. Once the
            // address is set, the body is already there.
            seen[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            seen[0] = ex.getRequestURI().toString();
            // A 500 status with length -1 sends no body; the test only needs the request, not a
            // successful login.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        capture.start();
        try {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            type(login, R.id.log_txtUname, JE);
            type(login, R.id.log_txtPass, JE_PASS);
            tap(login, "Login");
            waitFor("request", () -> seen[0] != null);
        } finally {
            capture.stop(0);
            // The regular server is restarted in finally so the after-test stop and later tests
            // have one, even if the wait times out.
            server = new surveyserver.SurveyServer(surveyserver.SurveyServer.PORT, "stubs/surveyserver/seed.json");
        }
        assertFalse(seen[0], seen[0].contains("pass"));
        // The body is form-encoded, so the password's '@' appears as %40, while the address must
        // contain no "pass" at all.
        assertTrue(seen[1], seen[1].contains("pass=je%401001"));
    }

    @Test
    public void cachedFormsAreUsedWhenTheServerIsDown() throws Exception {
        login("UGVCL", JE, JE_PASS);
        server.stop();
        // Clearing the in-memory forms means the wait below can only pass by loading them again.
        // With the server stopped, the only source left is the cached copy.
        SurveyFieldsSingleton.formFieldJson = null;
        final Login again = Robolectric.buildActivity(Login.class).setup().get();
        waitFor("cache", () -> SurveyFieldsSingleton.formFieldJson != null);
        assertEquals(2, SurveyFieldsSingleton.formFieldJson.getInt("Version"));
        server = new surveyserver.SurveyServer(surveyserver.SurveyServer.PORT, "stubs/surveyserver/seed.json");
    }

    @Test
    public void reopeningLoginWithAStoredLoginGoesToHome() throws Exception {
        login("UGVCL", JE, JE_PASS);
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        // A stored login makes Login start Home at once, passing the user's office and username as
        // extras.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals("Kalol Subdivision", next.getStringExtra("subdivision"));
        assertEquals("UG1001", next.getStringExtra("username"));
    }

    @Test
    public void aboutAppShowsTheFormVersion() throws Exception {
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.hom_mnu_AboutApp);
        Intent about = shadowOf(home).getNextStartedActivity();
        AboutApp screen = (AboutApp) Robolectric.buildActivity(AboutApp.class, about).setup().get();
        assertEquals("Attribute Version : 2.0", text(screen, R.id.abt_txtAtrbVer));
    }

    @Test
    public void logoutClearsTheStoredLogin() throws Exception {
        Home home = home();
        SecurityManager before = System.getSecurityManager();
        // Logout calls System.exit, so a security manager turns that into a SecurityException
        // instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app ends its process");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            shadowOf(home).clickMenuItem(R.id.hom_mnu_logout);
            // Reached only if logout returned without trying to exit.
            throw new AssertionError("logout did not end the app");
        } catch (SecurityException ended) {
            // the app ends its own process after logging out
        } finally {
            System.setSecurityManager(before);
        }
        assertNull(DBHelper.getInstance(home).getLoggedInUser().get("username"));
        // The default "x" shows the company preference was cleared to an empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(home).getString("company", "x"));
        // Started intents are queued app-wide, so they are drained to let the check on the new
        // Login below see only what it starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops what Home started before logging out
        }
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsTheUsersUploads() throws Exception {
        Home home = home();
        tap(home, "Dashboard");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("username"));
        assertEquals("UGVCL", intent.getStringExtra("company"));
        WebDashboardActivity dashboard = Robolectric.buildActivity(WebDashboardActivity.class, intent).setup().get();
        // The dashboard's content view holds the WebView as its first child.
        WebView web = (WebView) ((android.view.ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded address is fetched directly to check the server page it points to.
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("Dashboard : Ravi Patel"));
        // Replacing the encoded password in the address yields the error page, so the page depends
        // on the credentials carried in it.
        String wrong = new String(new java.net.URL(url.replace("je%401001", "nope")).openStream().readAllBytes(), "UTF-8");
        assertTrue(wrong, wrong.contains("Invalid username or password"));
    }

    @Test
    public void flutterShellStarts() {
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is checked only for being a FlutterActivity that starts.
        assertTrue(shell.get() instanceof FlutterActivity);
    }
}
