/*
 * Robolectric tests of the Home screen's menu and buttons for feeder 5101 (Station Road) and 5102
 * (GIDC). preloadFeeder first sends HT and LT locations, route points and consumers to the server
 * endpoints. The feeder-change and Download Data flows then fetch these into DBHelper, and the
 * tests check them by counts. downloaded and checkAndConfirm drive the multi-choice download and
 * clear dialogs by list index. The remaining tests cover the APK update link, the feeder guard on
 * the survey buttons, and the My Location screen.
 */
package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends SurveyTestBase {
    /**
     * This is a Gentry at location 1 of feeder 5101 with an overhead attribute. preloadFeeder
     * derives location 2 from it by text replacement.
     */
    static final String HT = "{\"locationnostr\":\"1\",\"loctype\":\"Gentry\",\"latitude\":\"23.1\",\"longitude\":\"72.5\",\"feederid\":\"5101\",\"attribute\":{\"line_type\":\"Overhead\"}}";

    /**
     * Sent records are two HT locations, a route point from each, one LT pole on transformer 2,
     * and one HT and one LT consumer.
     */
    static void preloadFeeder() throws Exception {
        send("easysurvey_saveHTLocation", HT);
        // The quoted "1" is the only exactly quoted one, so only the location number changes. The
        // result is a Transformer at location 2, 0.001 degrees east.
        send("easysurvey_saveHTLocation", HT.replace("\"1\"", "\"2\"").replace("Gentry", "Transformer").replace("72.5", "72.501"));
        send("easysurvey_saveHTUgRpoint", "{\"feederid\":\"5101\",\"htlocnostr\":\"2\",\"direction\":\"s\",\"indx\":\"1\",\"latitude\":\"23.1\",\"longitude\":\"72.502\",\"attribute\":{\"phy_mrk\":\"Yes\"}}");
        send("easysurvey_saveHTUgRpoint", "{\"feederid\":\"5101\",\"htlocnostr\":\"1\",\"direction\":\"s\",\"indx\":\"1\",\"latitude\":\"23.1\",\"longitude\":\"72.5005\",\"attribute\":{\"phy_mrk\":\"Yes\"}}");
        send("easysurvey_saveLTLocation", "{\"locationnostr\":\"1\",\"loctype\":\"LT Pole\",\"latitude\":\"23.1001\",\"longitude\":\"72.501\",\"feederid\":\"5101\",\"xmrnostr\":\"2\",\"circuitno\":\"1\",\"attribute\":{\"line_type\":\"Underground\"}}");
        send("easysurvey_saveHTConsumer", "{\"con_num\":\"12345\",\"latitude\":\"23.1\",\"longitude\":\"72.5001\",\"feederid\":\"5101\",\"htlocnostr\":\"1\"}");
        send("easysurvey_saveLTConsumer", "{\"con_num\":\"11223344556\",\"latitude\":\"23.1002\",\"longitude\":\"72.501\",\"feederid\":\"5101\",\"xmrnostr\":\"2\",\"attribute\":{\"lt_service_line_type\":\"Underground\"}}");
    }

    /** Home for the Station Road feeder (5101) after Download Data of the chosen categories. */
    static Home downloaded(int... items) throws Exception {
        preloadFeeder();
        Home home = homeWithFeeder(JE, JE_PASS, "Station Road", "5101");
        shadowOf(home).clickMenuItem(R.id.hom_mnu_downData);
        checkAndConfirm(items);
        return home;
    }

    static void checkAndConfirm(int... items) {
        ListView list = dialog().getListView();
        for (int item : items) {
            // Each click toggles its box. Clicking an index that is already ticked therefore
            // unticks it.
            list.performItemClick(list.getChildAt(item), item, item);
        }
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void changeFeederLoadsTheHierarchyStoresTheFeederAndDownloadsItsNetwork() throws Exception {
        preloadFeeder();
        final Home home = home();
        selectFeeder(home, "Kalol 66KV", "Station Road");
        assertEquals("5101", text(home, R.id.hm_txtFeederId));
        assertEquals("Station Road", text(home, R.id.hm_txtFdr));
        assertEquals(View.GONE, home.findViewById(R.id.hm_spnFdr).getVisibility());
        // Choosing a feeder also stores it as the selected feeder and starts downloading all five
        // categories, so every count reaches its preloaded number.
        assertEquals("5101", DBHelper.getInstance(home).getSelectedFeeder().get("feederid"));
        final DBHelper db = DBHelper.getInstance(home);
        waitFor("downloads", () -> db.loadAllLTConsumer("5101").size() == 1 && db.loadAllHTConsumer("5101").size() == 1
                && db.getAllGeoLocationHT("5101").size() == 2 && db.getAllRPointHTUG("5101").size() == 2 && db.getGeoLocationLTCount("5101") == 1);
        // Downloaded rows keep their server id, and location 1 came back with id 1.
        assertEquals("1", db.getGeoLocationHT("1", "5101").get("serverid"));
        assertTrue(db.loadAllLTConsumer("5101").get("11223344556").get("attribute").contains("\"varified\":true"));
        assertFalse(ShadowToast.showedToast("No feeder found for substation Please Select"));
    }

    @Test
    public void cancelHidesTheHierarchySpinners() throws Exception {
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.hom_mnu_chngFdr);
        assertEquals(View.VISIBLE, home.findViewById(R.id.hm_spnCmp).getVisibility());
        // Saving before the lower spinners load is refused with the same toast as having no
        // feeder.
        tap(home, "Save"); // before the lower lists have loaded
        assertEquals("Please Select any feeder first..!", lastToast());
        tap(home, "Cancel");
        assertEquals(View.GONE, home.findViewById(R.id.hm_spnCmp).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.hm_txtCmp).getVisibility());
    }

    @Test
    public void downloadDataFetchesTheChosenCategoriesAndRefusesOnesAlreadyHeld() throws Exception {
        final Home home = downloaded(0, 2);
        final DBHelper db = DBHelper.getInstance(home);
        // With indexes 0 and 2 chosen, HT locations and HT consumers arrive but no LT location.
        waitFor("downloads", () -> db.getAllGeoLocationHT("5101").size() == 2 && db.loadAllHTConsumer("5101").size() == 1);
        assertEquals(0, db.getGeoLocationLTCount("5101"));
        shadowOf(home).clickMenuItem(R.id.hom_mnu_downData);
        // The second request adds LT (1), but HT (0) is refused because its records already exist.
        // The HT count stays 2.
        checkAndConfirm(0, 1);
        waitFor("LT download", () -> db.getGeoLocationLTCount("5101") == 1);
        waitFor("refusal", () -> ShadowToast.showedToast("Some record in HT Line already exist. Please clear it first !"));
        assertEquals(2, db.getAllGeoLocationHT("5101").size());
    }

    @Test
    public void clearDataDeletesTheChosenCategoriesOfTheFeeder() throws Exception {
        final Home home = downloaded(0, 1, 2, 3);
        final DBHelper db = DBHelper.getInstance(home);
        waitFor("downloads", () -> db.getGeoLocationLTCount("5101") == 1 && db.loadAllHTConsumer("5101").size() == 1 && db.getAllRPointHTUG("5101").size() == 2
                && db.loadAllLTConsumer("5101").size() == 1 && db.getAllGeoLocationHT("5101").size() == 2);
        shadowOf(home).clickMenuItem(R.id.hom_mnu_ClrData);
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(home).clickMenuItem(R.id.hom_mnu_ClrData);
        idle();
        // Cancel keeps the dialog's ticks, so index 1 is still ticked on reopening.
        assertTrue(dialog().getListView().isItemChecked(1)); // the box shows the tick left by Cancel
        // Clicking 1 again unticks it, leaving 0 and 2. So HT line with route points and HT
        // consumers are cleared, while LT line and LT consumers stay.
        checkAndConfirm(1, 0, 2);
        assertEquals("Record Deleted from Mobile Database", lastToast());
        assertEquals(0, db.getAllGeoLocationHT("5101").size());
        assertEquals(0, db.getAllRPointHTUG("5101").size());
        assertEquals(0, db.loadAllHTConsumer("5101").size());
        assertEquals(1, db.getGeoLocationLTCount("5101"));
        assertEquals(1, db.loadAllLTConsumer("5101").size());
    }

    @Test
    public void updateLinkEnqueuesTheApkAndOffersTheManualLinkWhenItFails() throws Exception {
        Home home = home();
        // A completion broadcast for another download id leaves the update link in place.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L)); // another app's
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.hm_txtUpdateApp).getVisibility());
        assertTrue(home.findViewById(R.id.hm_txtUpdateApp).performClick());
        assertEquals("Downloading... Please wait.", text(home, R.id.hm_txtDownloadComplete));
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Clicking the link enqueued a request whose id the screen keeps in refid. Only broadcasts
        // carrying that id are acted on.
        DownloadManager.Request request = shadowOf(dm).getRequest(home.refid);
        assertEquals("http://127.0.0.1:18765/survey_api/EasySurvey_3.1.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) home.refid));
        idle();
        assertEquals("Error Occur, Click here to download manually.", text(home, R.id.hm_txtDownloadComplete));
        // Started activities are drained so that the next one checked is the manual-download view
        // intent.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the permission request
        }
        home.findViewById(R.id.hm_txtDownloadComplete).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        // A successful completion hides the update link and reports it with a toast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) home.refid));
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.hm_txtUpdateApp).getVisibility());
        assertEquals("Download Completed", lastToast());
    }

    @Test
    public void surveyButtonsNeedAFeederThenOpenTheirScreens() throws Exception {
        Home home = home();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the permission request
        }
        // With no feeder chosen, each survey button only shows a toast and starts nothing.
        for (String button : new String[]{"HT Survey", "LT Survey", "Upload Data"}) {
            tap(home, button);
            assertEquals("Please Select any feeder first..!", lastToast());
        }
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        selectFeeder(home, "Kalol 66KV", "GIDC");
        Class<?>[] screens = {HTSurveyActivity.class, LTSurveyActivity.class, UploadDataActivity.class};
        String[] buttons = {"HT Survey", "LT Survey", "Upload Data"};
        // Each button starts its own screen and passes the feeder id 5102 and the user's
        // designation.
        for (int i = 0; i < 3; i++) {
            tap(home, buttons[i]);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("5102", intent.getStringExtra("feederId"));
            assertEquals("Junior Engineer", intent.getStringExtra("design"));
        }
    }

    @Test
    public void myLocationFollowsTheGpsFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Home home = home();
        tap(home, "My Location");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started intent is used to build the My Location screen. Because the permission was
        // granted first, its my-location layer is on.
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class, intent).setup().get();
        GoogleMap map = map(screen, R.id.map);
        assertTrue(map.isMyLocationEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.25);
        fix.setLongitude(72.5);
        fix.setTime(System.currentTimeMillis());
        // A single GPS fix is enough to move the camera exactly onto it.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        LatLng target = map.getCameraPosition().target;
        assertEquals(23.25, target.latitude, 1e-9);
        assertEquals(72.5, target.longitude, 1e-9);
    }
}
