/*
 * Robolectric tests that drive the HT survey screen for feeder 5102 through its buttons, map and
 * database. openScreen must run first: it logs in once through Home, then builds a fresh screen
 * whose map every helper uses. moveTo pans the camera, because Draw, Save and Cons act at the map
 * centre. add runs the Draw, type, form and Save sequence, and select taps a location marker. Each
 * test checks the result both in DBHelper rows and on the map. Calling openScreen again replaces
 * screen, map and controller, which is how the tests check that stored data is redrawn.
 */
package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HTSurveyTest extends SurveyTestBase {
    /**
     * All points share one latitude, so distances grow in proportion to steps. For example, 10
     * steps is about 410 m and half a step about 20 m.
     */
    static final double LAT = 23.1, LNG = 72.5, STEP = 0.0004; // one step east is about 41 m

    HTSurveyActivity screen;
    GoogleMap map;
    /**
     * This is cached so that the login and Home navigation run once per test. Every reopen reuses
     * the same intent, with its feeder and user extras.
     */
    Intent open;
    org.robolectric.android.controller.ActivityController<HTSurveyActivity> controller;

    /** Logs in and opens the HT survey of the GIDC feeder from Home. */
    void openScreen() throws Exception {
        if (open == null) {
            open = openFromHome("HT Survey");
        }
        // setup() runs the whole create/start/resume cycle. The controller is kept so a test can
        // later pause, stop and destroy the screen.
        controller = Robolectric.buildActivity(HTSurveyActivity.class, open).setup();
        screen = controller.get();
        map = map(screen, R.id.map);
    }

    void moveTo(double steps) {
        // The latitude never changes, so only the longitude moves, by steps times STEP degrees.
        // Fractional steps such as 1.5 are allowed.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG + steps * STEP), 20));
    }

    LinearLayout form() {
        return screen.findViewById(R.id.hts_layOptBody);
    }

    /** Draw, pick the type, answer the form and save at the map centre. */
    void add(String type, double steps, String... values) {
        moveTo(steps);
        tap(screen, "Draw");
        choose((Spinner) screen.findViewById(R.id.hts_spnLocType), type);
        fillForm(form(), values);
        tap(screen, "Save");
    }

    void select(String locNo) {
        // The key ends in a colon, as the marker snippets do, so location 1 is told apart from
        // 1|1.
        map.tapMarker(marker(map, "hl:" + locNo + ":"));
    }

    java.util.HashMap<String, String> row(String locNo) {
        // Rows are read straight from the database for feeder 5102. The delete test relies on a
        // removed location giving null fields.
        return DBHelper.getInstance(screen).getGeoLocationHT(locNo, "5102");
    }

    /** Gentry 1, Pole 2 and a tap 1|1 from the Gentry. */
    void surveySmallLine() {
        moveTo(0);
        add("Gentry", 0, "line_type", "Overhead");
        add("Pole", 1, "line_type", "Overhead", "ss_struct_subtype", "Sackle Pole");
        select("1");
        add("CTPT", -1, "line_type", "Underground");
    }

    @Test
    public void addLocationsNumbersThemFromTheirParentAndStoresThem() throws Exception {
        openScreen();
        moveTo(0);
        tap(screen, "Draw");
        Spinner types = screen.findViewById(R.id.hts_spnLocType);
        // With no locations yet, the type list holds only Gentry, at position 1.
        assertEquals(2, types.getCount());
        assertEquals("Gentry", types.getItemAtPosition(1));
        choose(types, "Gentry");
        tap(screen, "Save");
        // Saving a Gentry with an empty form is refused until the structure field is answered.
        assertEquals("Please Select : Structure", lastToast());
        tap(screen, "Cancel");

        surveySmallLine();
        assertEquals("Gentry", row("1").get("loctype"));
        assertEquals("Pole", row("2").get("loctype"));
        assertEquals("CTPT", row("1|1").get("loctype"));
        // The CTPT was saved at the map centre, which add had moved one step west.
        assertEquals(LNG - STEP, Double.parseDouble(row("1|1").get("longitude")), 1e-9);
        assertEquals("Sackle Pole", new JSONObject(row("2").get("attribute")).getString("ss_struct_subtype"));
        assertEquals(R.drawable.marker_htpole_shkl, marker(map, "hl:2:").getIcon().resourceId);
        assertEquals("Rabbit", new JSONObject(row("2").get("attribute")).getString("ohc_type"));
        assertEquals("95 sqmm", new JSONObject(row("1|1").get("attribute")).getString("ugc_size"));
        assertEquals(R.drawable.marker_pin_e, marker(map, "hl:1|1:").getIcon().resourceId);

        // From 1|1 at -1, step 10 is 11 steps away, about 450 m, so Draw is refused. Step -3 is 2
        // steps, about 82 m, so a dialog opens instead.
        moveTo(10);
        tap(screen, "Draw");
        assertEquals("Line Length More then 300 Meter Not Allowed..!", lastToast());
        moveTo(-3);
        tap(screen, "Draw");
        assertTrue(dialog().isShowing());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, screen.findViewById(R.id.hts_layOpt).getVisibility());

        // Clearing the selection by hand shows that Draw needs a selected location to draw from.
        screen.selectedLoc.setDeactive();
        screen.selectedLoc = null;
        tap(screen, "Draw");
        assertEquals("Please Select Previous Location First..!", lastToast());
    }

    @Test
    public void aPoleTakesThreeBranchesAndAnRmuEight() throws Exception {
        openScreen();
        // The branch numbering and storage below then run with a comma decimal separator in force.
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // writes 41,23 for 41.23
        add("Gentry", 0, "line_type", "Overhead");
        add("Pole", 1);
        // Each pass re-selects location 2 and draws a Fuse from it, giving three branches. The
        // fourth Draw from 2 is refused.
        for (int i = 0; i < 3; i++) {
            select("2");
            add("Fuse", 2 + i);
        }
        assertNotNull(row("2|1A").get("loctype"));
        select("2");
        tap(screen, "Draw");
        assertEquals("No More Tap Line Possible", lastToast());
        select("2|1A");
        // A branch drawn from 2|1A is numbered 2|2A.
        add("RMU", 5);
        assertEquals("RMU", row("2|2A").get("loctype"));
        // The switches lie between 1 and 1.7 steps from the RMU, so all are within the 300 m
        // limit. After eight of them, 2|2A refuses another.
        for (int i = 0; i < 8; i++) {
            select("2|2A");
            add("Switch", 6 + i * 0.1);
        }
        assertEquals("Switch", row("2|2A|1F").get("loctype"));
        select("2|2A");
        tap(screen, "Draw");
        assertEquals("No More Tap Line Possible", lastToast());
    }

    @Test
    public void openingTheScreenRedrawsTheStoredNetworkAndFollowsGps() throws Exception {
        // The permission is granted before the screen opens, so the GPS part of the test gets
        // location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openScreen();
        surveySmallLine();
        select("2");
        add("UG Route Point", 2, "line_type", "Underground");
        select("1|1");
        moveTo(-1.3);
        tap(screen, "Cons");
        type(screen, R.id.hts_edtConsNo, "54321");
        tap(screen, "Save");
        // This row is written directly to the database with null and empty fields. The reopen
        // below must still draw it.
        DBHelper.getInstance(screen).insertGeoLocationHT("2|1", new LatLng(LAT + STEP, LNG + STEP), "Pole", "5102", null, ""); // unreadable fields

        openScreen();
        // This is four locations (1, 2, 1|1 and 2|1), one route point and consumer 54321.
        assertEquals(4 + 1 + 1, map.markers.size());
        assertEquals("hl:1|1:CTPT:", marker(map, "hl:1|1:").getSnippet());
        assertEquals(R.drawable.marker_rpointhtug, markerTitled("htUgRp").getIcon().resourceId);
        assertEquals(5 + 1, map.polylines.size()); // and the guide line from the root, selected while the camera moves to it
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);

        select("2");
        moveTo(1.5);
        // The length label shows the distance from location 2, at step 1, to the map centre at
        // step 1.5. That is half a step, about 20 m, formatted with two decimals.
        assertEquals(String.format("%.2f Mtr", HTSurveyActivity.getDistance(LAT, LNG + STEP, LAT, LNG + 1.5 * STEP)), text(screen, R.id.hts_txtLenTmpLine));
        // The last polyline added is the dashed yellow guide line that follows the camera.
        Polyline guide = map.polylines.get(map.polylines.size() - 1);
        assertEquals(Color.YELLOW, guide.getColor());
        assertFalse(guide.getPattern().isEmpty());

        // While in Draw mode a fix does not move the camera. After Cancel, the next fix recentres
        // it.
        tap(screen, "Draw");
        gps(23.3, 72.7);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        tap(screen, "Cancel");
        gps(23.2, 72.6);
        assertEquals(23.2, map.getCameraPosition().target.latitude, 1e-9);
        // Destroying the screen must remove it from the location service's listeners.
        controller.pause().stop().destroy();
        assertFalse(shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(screen));
    }

    void gps(double lat, double lng) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)); // past the screen's 3 s between fixes
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix gets the current elapsed-realtime and wall-clock times, alongside its
        // coordinates.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /**
     * This finds the first marker with the exact title, such as the route point's htUgRp. If none
     * matches, the test fails here.
     */
    Marker markerTitled(String title) {
        for (Marker m : map.markers) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void routePointsChainFromALocationAndALaterLocationContinuesFromThem() throws Exception {
        openScreen();
        add("Gentry", 0, "line_type", "Overhead");
        add("UG Route Point", 1, "line_type", "Underground");
        assertNotNull(screen.selectedRP);
        // A route point drawn from the Gentry starts a chain in direction s with index 1. The next
        // one continues the chain as index 2.
        assertEquals('s', screen.selectedRP.getDirection());
        add("UG Route Point", 2, "line_type", "Underground");
        assertEquals(Integer.valueOf(2), screen.selectedRP.getIndx());
        // Route points use no location number, so the Transformer becomes location 2, and both
        // route points stay filed under location 1, direction s.
        add("Transformer", 3, "line_type", "Underground");
        assertEquals("Transformer", row("2").get("loctype"));
        assertEquals(2, DBHelper.getInstance(screen).getAllRPointHTUG("5102", "1", "s").size());
        // The new location's line starts from the last route point at step 2, not from the Gentry.
        Polyline last = map.polylines.get(map.polylines.size() - 2);
        assertEquals(LNG + 2 * STEP, last.getPoints().get(0).longitude, 1e-9);

        // The first pass checks the open screen. The openScreen at its end makes the second pass
        // check a reopened one.
        for (int pass = 0; pass < 2; pass++) { // in the same screen, then reopened
            select("2");
            tap(screen, "Info");
            assertTrue(message().contains("Cumulative Line Length"));
            // All points lie on one row, so the cumulative length through both route points equals
            // the straight 3-step distance, about 123 m.
            assertTrue(message(), message().contains(String.format("%.2f Mtr.", HTSurveyActivity.getDistance(LAT, LNG, LAT, LNG + 3 * STEP))));
            openScreen();
        }
    }

    @Test
    public void editRefillsTheFormAndUpdatesTheStoredTypeAndFields() throws Exception {
        openScreen();
        add("Gentry", 0, "line_type", "Overhead");
        tap(screen, "Edit");
        // A Gentry can never be edited; the only way to change it is to delete and recreate it.
        assertEquals("You can not change Gentry.\nIf necessary please delete and recreate it.", lastToast());
        add("Pole", 1, "line_type", "Overhead", "ohc_type", "Dog");
        add("UG Route Point", 2, "line_type", "Underground");

        openScreen();
        select("2");
        // Edit refills the type spinner and form from the stored row. Update then rewrites the
        // loctype and attribute JSON in place.
        tap(screen, "Edit");
        assertEquals("Edit HT Location", text(screen, R.id.hts_txtMode));
        assertEquals("Pole", ((Spinner) screen.findViewById(R.id.hts_spnLocType)).getSelectedItem());
        choose((Spinner) screen.findViewById(R.id.hts_spnLocType), "Fuse");
        fillForm(form(), "line_type", "Overhead", "ohc_type", "Weasel");
        tap(screen, "Update");
        assertEquals("Fuse", row("2").get("loctype"));
        assertEquals("Weasel", new JSONObject(row("2").get("attribute")).getString("ohc_type"));

        // A route point is edited from the same form, and its answers are saved back into its own
        // row.
        map.tapMarker(markerTitled("htUgRp"));
        tap(screen, "Edit");
        assertEquals("UG Route Point", ((Spinner) screen.findViewById(R.id.hts_spnLocType)).getSelectedItem());
        fillForm(form(), "line_type", "Underground", "phy_mrk", "No", "ugc_size", "185 sqmm");
        tap(screen, "Update");
        JSONObject rp = new JSONObject(DBHelper.getInstance(screen).getAllRPointHTUG("5102", "2", "s").get(1).get("attribute"));
        assertEquals("No", rp.getString("phy_mrk"));
        assertEquals("185 sqmm", rp.getString("ugc_size"));

        // Giving location 2 a server id marks it as saved on the server. After that, editing is
        // refused.
        DBHelper.getInstance(screen).updateGeoLocationHT("5102", "2", "77");
        openScreen();
        select("2");
        tap(screen, "Edit");
        assertEquals("This location can not be edited, Due to saved on server.", lastToast());
    }

    @Test
    public void deleteRemovesAnUnsyncedEndLocationOrLastRoutePointAfterConfirming() throws Exception {
        openScreen();
        surveySmallLine();
        select("1");
        tap(screen, "Delete");
        // Only a location with nothing drawn from it may be deleted.
        assertEquals("This is not end pole, Please delete next pole.", lastToast());
        select("2");
        tap(screen, "Delete");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the delete, the selection falls back to the parent 1, and only the markers of 1
        // and 1|1 remain.
        assertNull(row("2").get("loctype"));
        assertEquals("1", screen.selectedLoc.getLocNoStr());
        assertEquals(2, map.markers.size());

        add("UG Route Point", 1, "line_type", "Underground");
        add("UG Route Point", 2, "line_type", "Underground");
        // The markers are listed in the order they were added, so indexes 2 and 3 are the first
        // and second route points.
        map.tapMarker(map.markers.get(2));
        tap(screen, "Delete");
        assertEquals("Selected RoutePoint is not Last. Please delete next route point.", lastToast());
        map.tapMarker(map.markers.get(3));
        tap(screen, "Delete");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DBHelper.getInstance(screen).getAllRPointHTUG("5102", "1", "s").size());
        // Removing the last route point leaves index 1 as the chain's selected end.
        assertEquals(Integer.valueOf(1), screen.selectedRP.getIndx());

        // An empty server id still counts as unsynced, so the delete confirmation appears. An id
        // such as 78 blocks the delete.
        DBHelper.getInstance(screen).updateGeoLocationHT("5102", "1|1", "");
        openScreen();
        select("1|1");
        tap(screen, "Delete");
        assertEquals("Do you want to delete Location No : 1|1 (CTPT) ?", message());
        DBHelper.getInstance(screen).updateGeoLocationHT("5102", "1|1", "78");
        openScreen();
        select("1|1");
        tap(screen, "Delete");
        assertEquals("This location can not be deleted, Due to saved on server.", lastToast());
    }

    @Test
    public void infoOffersSavingAnUnsyncedLocationToTheServer() throws Exception {
        openScreen();
        surveySmallLine();
        // The server already holds 1|1, so uploading it fails with a duplicate, and its line turns
        // red.
        send("easysurvey_saveHTLocation", "{\"locationnostr\":\"1|1\",\"feederid\":\"5102\",\"latitude\":\"23.1\",\"longitude\":\"72.4996\"}");
        select("1|1");
        tap(screen, "Info");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("refusal", () -> "Duplicate Record Found".equals(lastToast()));
        assertEquals(Color.RED, screen.selectedLoc.getObjPolyline().getColor());

        select("2");
        tap(screen, "Info");
        String message = message();
        assertTrue(message, message.contains("Pole Type:Sackle Pole"));
        // The line length of 2 is its one-step span from the Gentry.
        assertTrue(message, message.contains("Line Length:" + String.format("%.2f", HTSurveyActivity.getDistance(LAT, LNG, LAT, LNG + STEP)) + " Mtr."));
        assertEquals("Save to Server", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A successful upload fills serverid and turns the line green. From then on, Info offers
        // no save button and Edit is refused.
        waitFor("upload", () -> row("2").get("serverid") != null);
        assertEquals(Color.GREEN, screen.selectedLoc.getObjPolyline().getColor());

        tap(screen, "Info");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        tap(screen, "Edit");
        assertEquals("This location can not be edited, Due to saved on server.", lastToast());
    }

    @Test
    public void htConsumersHangOffACtptAndCanBeDeletedFromTheirInfo() throws Exception {
        openScreen();
        surveySmallLine();
        select("2");
        moveTo(1.2);
        tap(screen, "Cons");
        // A consumer may only be attached to a CTPT.
        assertEquals("HT Consumer required CTPT", lastToast());
        select("1|1");
        moveTo(-1.5);
        tap(screen, "Cons");
        type(screen, R.id.hts_edtConsNo, "1234");
        tap(screen, "Save");
        // Here a 4-digit number is rejected and the 5-digit 98765 is accepted.
        assertEquals("Please enter valid consumer number.", lastToast());
        type(screen, R.id.hts_edtConsNo, "98765");
        tap(screen, "Save");
        assertEquals("New Consumer Added on CTPT: 98765", lastToast());
        assertEquals("1|1", DBHelper.getInstance(screen).loadAllHTConsumer("5102").get("98765").get("htlocnostr"));

        // The centre is now 3 steps, about 123 m, from 1|1, beyond the 30 m consumer limit. The
        // earlier half step, about 20 m, was within it.
        moveTo(2);
        select("1|1");
        tap(screen, "Cons");
        assertEquals("Line Length More then 30 Meter Not Allowed..!", lastToast());

        // With an empty server id the consumer counts as unsynced. Tapping its marker opens its
        // info, and two confirmations delete it.
        DBHelper.getInstance(screen).updateHTConsumerSerID("98765", "5102", "1|1", "");
        openScreen();
        map.tapMarker(marker(map, "hc:98765:"));
        assertTrue(message().contains("98765"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DBHelper.getInstance(screen).loadAllHTConsumer("5102").size());
    }

    @Test
    public void searchSelectsALocationOrConsumerAndCentresIt() throws Exception {
        openScreen();
        surveySmallLine();
        select("1|1");
        moveTo(-1.2);
        tap(screen, "Cons");
        type(screen, R.id.hts_edtConsNo, "55555");
        tap(screen, "Save");
        moveTo(5);

        // A found location becomes selected and the camera centres on it. A found consumer also
        // selects the CTPT it hangs from.
        search(screen, R.id.hts_spnSearchItm, R.id.hts_edtSearchVal, "Location", "2");
        assertEquals("2", screen.selectedLoc.getLocNoStr());
        assertEquals(LNG + STEP, map.getCameraPosition().target.longitude, 1e-9);

        search(screen, R.id.hts_spnSearchItm, R.id.hts_edtSearchVal, "Consumer", "55555");
        assertEquals("55555", screen.selectedCons.getConsNumber());
        assertEquals("1|1", screen.selectedLoc.getLocNoStr());

        search(screen, R.id.hts_spnSearchItm, R.id.hts_edtSearchVal, "Location", "99999");
        assertEquals("No Record Found for ", lastToast());
        // A search with no result still closes the search panel.
        assertEquals(View.GONE, screen.findViewById(R.id.hts_laySearch).getVisibility());
    }
}
