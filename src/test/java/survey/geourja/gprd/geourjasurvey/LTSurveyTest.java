/*
 * Drives the LT survey map screen against a stored HT network. A transformer is picked on the map,
 * poles and consumers are placed at the camera target through the Draw and Cons forms, and each
 * result is checked on screen and in the DBHelper tables. openScreen must run before any other
 * helper, because it sets the screen and map fields they all use. Its first call stores the HT
 * network and gets the launch intent from Home; later calls reuse that intent to build a fresh
 * screen, which reloads what earlier steps saved. Positions are counted in STEP units north of the
 * transformer, so moveTo(-1) puts the camera one step south of it.
 */
package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class LTSurveyTest extends SurveyTestBase {
    static final double LAT = 23.1, LNG = 72.5, STEP = 0.0004; // one step north is about 44 m

    LTSurveyActivity screen;
    GoogleMap map;
    Intent open;
    org.robolectric.android.controller.ActivityController<LTSurveyActivity> controller;

    /** The feeder's HT network as the HT survey stores it: Gentry 1, Transformer 2, Pole 3. */
    static void storeHtNetwork() {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // All three HT rows sit at latitude LAT, one STEP apart eastward, under feeder 5102. The
        // transformer at LNG + STEP shares the longitude moveTo uses, so every drawn point lies
        // due north or south of it.
        db.insertGeoLocationHT("1", new LatLng(LAT, LNG), "Gentry", "5102", null, "{\"line_type\":\"Overhead\"}");
        // The 63 kVA rating stored here is what the transformer's Info dialog later shows as its
        // capacity.
        db.insertGeoLocationHT("2", new LatLng(LAT, LNG + STEP), "Transformer", "5102", null, "{\"line_type\":\"Overhead\",\"xmr_kva\":\"63\"}");
        db.insertGeoLocationHT("3", new LatLng(LAT, LNG + 2 * STEP), "Pole", "5102", null, "{\"line_type\":\"Overhead\"}");
    }

    void openScreen() throws Exception {
        // Only the first call per test stores the HT rows and goes through Home. Repeating that
        // would insert the network a second time and log in again.
        if (open == null) {
            storeHtNetwork();
            open = openFromHome("LT Survey");
        }
        // setup() runs the screen through create, start and resume, so the map and stored
        // locations are loaded before the map is fetched.
        controller = Robolectric.buildActivity(LTSurveyActivity.class, open).setup();
        screen = controller.get();
        map = map(screen, R.id.mapLT);
    }

    void moveTo(double north) {
        // The camera target is where Draw and Cons place the new point, as the latitude checks on
        // saved rows show. For example, moveTo(-1.5) aims at LAT - 0.0006.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + north * STEP, LNG + STEP), 20));
    }

    /**
     * Moves the camera, opens the draw form and picks the location type before fillForm runs.
     * fillForm only answers the fields drawn at that moment, and those depend on the type. After
     * Save the new location becomes the selection, so consecutive calls chain one pole after
     * another.
     */
    void add(String type, double north, String... values) {
        moveTo(north);
        tap(screen, "Draw");
        choose((Spinner) screen.findViewById(R.id.lts_spnLocType), type);
        fillForm((LinearLayout) screen.findViewById(R.id.lts_layOptBody), values);
        tap(screen, "Save");
    }

    /**
     * The consumer number is typed before the service-line fields are filled. The new consumer
     * hangs off whatever is selected: a pole or the transformer.
     */
    void addConsumer(String number, double north, String... values) {
        moveTo(north);
        tap(screen, "Cons");
        type(screen, R.id.lts_edtConsNo, number);
        fillForm((LinearLayout) screen.findViewById(R.id.lts_layOptBodyCons), values);
        tap(screen, "Save");
    }

    /**
     * Works only for markers that carry a snippet, which are the HT locations ("hl:<number>:") and
     * consumers ("lc:<number>:"). Pole markers are found with pole(String) instead.
     */
    void select(String snippet) {
        map.tapMarker(marker(map, snippet));
    }

    /**
     * Reads a saved pole of feeder 5102 under transformer 2 straight from the database. For a
     * missing pole, the delete check below shows it returns a map whose values are null.
     */
    HashMap<String, String> pole(String circuit, String locNo) {
        return DBHelper.getInstance(screen).getGeoLocationLT(locNo, "5102", "2", circuit);
    }

    @Test
    public void openingTheScreenDrawsTheHtNetworkPolesPerCircuitAndConsumers() throws Exception {
        // Location permission is granted so the screen registers for GPS updates, which the last
        // check expects to be released on destroy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openScreen();
        // Circuit 1 gets a pole one step north plus a consumer half a step beyond it; circuit 2
        // gets a pole one step south.
        select("hl:2:");
        add("LT Pole", 1, "line_type", "Underground");
        addConsumer("11223344556", 1.5, "lt_service_line_type", "Overhead Naked");
        select("hl:2:");
        add("LT Pole", -1);
        // Inserted directly with null fields at LAT - 0.5 * STEP, so the reopened screen must
        // still draw a consumer it did not save itself.
        DBHelper.getInstance(screen).insertLTConsumer("33445566778", new LatLng(LAT - 0.5 * STEP, LNG + STEP), "5102", "2", null, null, null, ""); // unreadable fields

        // A fresh screen rebuilds everything from the database; the checks below read only what
        // was reloaded.
        openScreen();
        tap(screen, "Info"); // the last circuit's first pole is selected with its transformer
        assertTrue(message(), message().contains("Transformer : :2"));
        // HT markers are told apart by tag: "xmr" for the transformer and "htloc" for the other HT
        // locations.
        assertEquals("xmer", marker(map, "hl:2:").getTag());
        assertEquals("htloc", marker(map, "hl:3:").getTag());
        assertEquals(R.drawable.marker_point, marker(map, "hl:3:").getIcon().resourceId);
        // 3 HT locations + 2 circuit poles + 2 consumers = 7 markers; a duplicated or missing row
        // would change the count.
        assertEquals(3 + 2 + 2, map.markers.size());
        assertEquals("1", pole("2", "1").get("locationnostr"));
        // The pole drawn after moveTo(-1) is stored one STEP south, at LAT - 0.0004.
        assertEquals(LAT - STEP, Double.parseDouble(pole("2", "1").get("latitude")), 1e-9);
        select("hl:2:");
        assertEquals(R.drawable.marker_transformer_active, marker(map, "hl:2:").getIcon().resourceId);
        tap(screen, "Draw");
        // With circuits 1 and 2 stored, Draw from the transformer starts circuit 3.
        assertEquals("Circuit Number : 3 (First Circuit Pole)", text(screen, R.id.lts_txtCircuit));
        controller.pause().stop().destroy(); // GPS is released with the screen
        assertFalse(shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(screen));
    }

    @Test
    public void polesStartANewCircuitFromTheTransformerAndChainWithinIt() throws Exception {
        openScreen();
        // Draw needs a transformer selection: with nothing selected, and with the HT Pole hl:3
        // selected, it only shows the toast.
        moveTo(1);
        tap(screen, "Draw");
        assertEquals("Please Select Transformer First..!", lastToast());
        select("hl:3:");
        tap(screen, "Draw");
        assertEquals("Please Select Transformer First..!", lastToast());

        select("hl:2:");
        tap(screen, "Draw");
        Spinner types = screen.findViewById(R.id.lts_spnLocType);
        // A first circuit pole offers exactly three location types.
        assertEquals(3, types.getCount());
        assertEquals("Circuit Number : 1 (First Circuit Pole)", text(screen, R.id.lts_txtCircuit));
        choose(types, "LT Pole");
        tap(screen, "Save");
        // Saving with the form unanswered is refused and names the structure field; Cancel then
        // closes the form without a row.
        assertEquals("Please Select : Structure", lastToast());
        tap(screen, "Cancel");

        // Pole 1 is drawn at one step north and the Fuse at two steps. Because Save leaves the new
        // pole selected, the Fuse becomes pole 2 of circuit 1.
        add("LT Pole", 1, "line_type", "Overhead Bunched");
        add("Fuse", 2);
        assertEquals("Circuit Number : 1", text(screen, R.id.lts_txtCircuit));
        select("hl:2:");
        add("Existing Pole(Double Circuit)", -1);
        assertEquals("Fuse", pole("1", "2").get("loctype"));
        // ohcb_type was not given, so fillForm chose the list's first real option; the assertion
        // shows that is "2 Core".
        assertEquals("2 Core", new JSONObject(pole("1", "1").get("attribute")).getString("ohcb_type"));
        assertEquals("Existing Pole(Double Circuit)", pole("2", "1").get("loctype"));

        // root is circuit 2's pole 1, at one step south of the transformer.
        GeoLocationLT root = screen.selectedLoc;
        // Three branches are drawn from root at -1.5, -1.7 and -1.9 steps, that is 22, 31 and 40 m
        // south of it, each after re-selecting root.
        for (int i = 0; i < 3; i++) {
            map.tapMarker(root.getObjMarker());
            add("LT Pole", -1.5 - i * 0.2);
        }
        // One of the branches is stored in circuit 2 under the number "1|1A".
        assertEquals("LT Pole", pole("2", "1|1A").get("loctype"));
        map.tapMarker(root.getObjMarker());
        moveTo(-1.2);
        // A fourth line from root is refused before the form opens.
        tap(screen, "Draw");
        assertEquals("No More Tap Line Possible", lastToast());

        // From root at -1 to +2 is 3 steps, about 132 m, which is over the 100 m limit. Moving to
        // 0.9 gives 1.9 steps, about 84 m, which passes and shows the span dialog.
        moveTo(2);
        tap(screen, "Draw");
        assertEquals("Line Length More then 100 Meter Not Allowed..!", lastToast());
        moveTo(0.9);
        tap(screen, "Draw");
        assertTrue(dialog().isShowing());
        assertTrue(message().startsWith("Span Length is : "));
    }

    @Test
    public void editDeleteAndInfoWorkOnUnsyncedPoles() throws Exception {
        openScreen();
        select("hl:2:");
        // Pole 1 (3 phase) and pole 2 form a straight chain. Pole 1 is then re-selected, so the
        // pole at 0.5 steps branches from it.
        add("LT Pole", 1, "line_type", "Overhead Naked", "ohcn_phase", "3 Phase");
        add("LT Pole", 2, "line_type", "Overhead Naked");
        map.tapMarker(pole("1"));
        add("LT Pole", 0.5);
        select("hl:2:");
        add("LT Pole", -1); // a second circuit's first pole, deleted with the line from the transformer
        tap(screen, "Delete");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        moveTo(3);
        // The transformer-to-pole line is gone when no polyline keeps a point at the deleted
        // pole's latitude LAT - STEP.
        assertTrue(map.polylines.stream().noneMatch(line -> line.getPoints().stream().anyMatch(p -> p.latitude == LAT - STEP)));

        openScreen();
        select("hl:2:");
        tap(screen, "Info");
        // The capacity comes from the xmr_kva attribute stored with the HT transformer row.
        assertTrue(message(), message().contains("Capacity (KVA):63"));
        map.tapMarker(pole("1"));
        GeoLocationLT first = screen.selectedLoc;
        assertEquals("1", first.getLocNoStr());
        tap(screen, "Info");
        assertTrue(message(), message().contains("Circuit : :1"));
        assertTrue(message(), message().contains("Phase:3 Phase"));

        // Pole 1 still has pole 2 after it, so deletion is refused until the end pole goes first.
        tap(screen, "Delete");
        assertEquals("This is not end pole, Please delete next pole.", lastToast());
        tap(screen, "Edit");
        assertEquals("Edit LT Location", text(screen, R.id.lts_txtMode));
        // The update rewrites the stored attribute JSON: the new cable type is added and the
        // structure answer is kept.
        fillForm((LinearLayout) screen.findViewById(R.id.lts_layOptBody), "line_type", "Underground", "ugc_type", "Unarmoured");
        tap(screen, "Update");
        JSONObject attribute = new JSONObject(pole("1", "1").get("attribute"));
        assertEquals("Unarmoured", attribute.getString("ugc_type"));
        assertEquals("PSC", attribute.getString("lt_struct"));

        // Pole 2 is the end pole, so the confirmed delete removes its row, and the selection falls
        // back to the pole before it.
        map.tapMarker(pole("2"));
        tap(screen, "Delete");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(pole("1", "2").get("loctype"));
        assertEquals("1", screen.selectedLoc.getLocNoStr());

        // After this call the screen treats pole 1 as saved on the server, as the two toasts that
        // follow show.
        DBHelper.getInstance(screen).updateGeoLocationLT("5102", "2", "1", "1", "91");
        openScreen();
        map.tapMarker(pole("1"));
        tap(screen, "Edit");
        assertEquals("This location can not be edited, Due to saved on server.", lastToast());
        tap(screen, "Delete");
        assertEquals("This location can not be deleted, Due to saved on server.", lastToast());
        map.tapMarker(pole("1|1")); // its straight sibling 2 was deleted
        // The branch pole drawn at 0.5 steps is still reachable by its number, and its type is
        // intact.
        assertEquals("LT Pole", screen.selectedLoc.getLocType());
    }

    /** The marker of circuit 1's pole with this number (pole markers carry no snippet). */
    Marker pole(String locNo) {
        // Pole markers have no snippet, so each "ltloc" marker is tapped and the selection's
        // number is read. Only the number is compared, so callers use this while one pole carries
        // that number. The matching marker is left selected on return, and an AssertionError is
        // thrown if none matches.
        for (Marker m : map.markers) {
            if ("ltloc".equals(m.getTag())) {
                map.tapMarker(m);
                if (screen.selectedLoc.getLocNoStr().equals(locNo)) {
                    return m;
                }
            }
        }
        throw new AssertionError("no pole " + locNo);
    }

    @Test
    public void consumersHangOffAPoleOrTheTransformerWithAnElevenDigitNumber() throws Exception {
        openScreen();
        select("hl:2:");
        // Pole 1 is drawn one step north; the consumer attempts below are measured from it.
        add("LT Pole", 1, "line_type", "Overhead Naked");
        moveTo(3);
        tap(screen, "Cons");
        // From pole 1 to three steps north is 2 steps, about 88 m, which is over the 50 m consumer
        // limit.
        assertEquals("Line Length More then 50 Meter Not Allowed..!", lastToast());
        // A 10-digit number is refused but the form stays open, so typing an 11-digit number and
        // saving again completes the same form.
        addConsumer("1234567890", 1.5, "lt_service_line_type", "Underground");
        assertEquals("Please enter valid consumer number.", lastToast());
        type(screen, R.id.lts_edtConsNo, "11223344556");
        tap(screen, "Save");
        assertEquals("New Consumer Added on LT Pole: 11223344556", lastToast());
        HashMap<String, String> onPole = DBHelper.getInstance(screen).loadAllLTConsumer("5102").get("11223344556");
        assertEquals("1", onPole.get("ltlocnostr"));
        assertEquals("1", onPole.get("circuitno"));
        // The record is tied to pole 1 of circuit 1. ugc_type was not given, so fillForm's first
        // option, Armoured, was stored.
        assertEquals("Armoured", new JSONObject(onPole.get("attribute")).getString("ugc_type"));

        select("hl:2:");
        addConsumer("22334455667", -0.5, "lt_service_line_type", "Overhead Bunched");
        assertEquals("New Consumer Added on TC : 22334455667", lastToast());
        // Hung from the transformer, the consumer has no circuit number; its latitude is half a
        // step south, LAT - 0.0002.
        HashMap<String, String> onTc = DBHelper.getInstance(screen).loadLTConsumer("5102", "2").get("22334455667");
        assertNull(onTc.get("circuitno"));
        assertEquals(LAT - 0.5 * STEP, Double.parseDouble(onTc.get("latitude")), 1e-9);
    }

    /** LT consumers uploaded earlier, one in the consumer master and one not, downloaded from Home. */
    void downloadConsumers(String user, String pass) throws Exception {
        // All three points lie at LNG + STEP. 23.1002 is half a step north (LAT + 0.0002), 23.0996
        // is one step south and 23.0998 is half a step south.
        send("easysurvey_saveLTConsumer", "{\"con_num\":\"11223344556\",\"latitude\":\"23.1002\",\"longitude\":\"72.5004\",\"feederid\":\"5102\",\"xmrnostr\":\"2\",\"attribute\":{\"lt_service_line_type\":\"Underground\",\"ugc_phase\":\"1 Phase\",\"ugc_type\":\"Armoured\"}}");
        send("easysurvey_saveLTConsumer", "{\"con_num\":\"88888888888\",\"latitude\":\"23.0996\",\"longitude\":\"72.5004\",\"feederid\":\"5102\",\"xmrnostr\":\"2\",\"attribute\":{\"lt_service_line_type\":\"Underground\",\"ugc_phase\":\"1 Phase\",\"ugc_type\":\"Armoured\"}}");
        send("easysurvey_saveLTConsumer", "{\"con_num\":\"99999999999\",\"latitude\":\"23.0998\",\"longitude\":\"72.5004\",\"feederid\":\"5102\",\"xmrnostr\":\"2\",\"attribute\":{\"lt_service_line_type\":\"Underground\",\"ugc_phase\":\"1 Phase\",\"ugc_type\":\"Armoured\"}}");
        // The HT network is stored here because openScreen skips storing it once open is already
        // set.
        storeHtNetwork();
        Home home = homeWithFeeder(user, pass, "GIDC", "5102");
        shadowOf(home).clickMenuItem(R.id.hom_mnu_downData);
        HomeTest.checkAndConfirm(3);
        final DBHelper db = DBHelper.getInstance(home);
        // The download finishes on the main looper, so waitFor keeps running it until all three
        // consumers are stored.
        waitFor("download", () -> db.loadAllLTConsumer("5102").size() == 3);
        tap(home, "LT Survey");
        // Setting open makes openScreen reuse this intent instead of logging in through Home
        // again.
        open = shadowOf(home).getNextStartedActivity();
        openScreen();
    }

    @Test
    public void consumerInfoSharesAVerifiedConsumerAndCorrectsAnUnverifiedOne() throws Exception {
        downloadConsumers(JE, JE_PASS);
        // This number is in the consumer master, so its Info dialog hides the positive button and
        // offers sharing on the negative one.
        select("lc:11223344556:");
        assertTrue(message(), message().contains("Name :Mahesh Traders"));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals("Whatsapp Share", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The share goes through a chooser; the real intent travels inside it as EXTRA_INTENT and
        // is aimed at one package with formatted text.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("*Name :* Mahesh Traders"));

        // A number missing from the master gets the "Update Valid Number" button instead of
        // sharing.
        select("lc:99999999999:");
        assertTrue(message(), message().contains("not found in consumer master"));
        assertEquals("Update Valid Number", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Five digits are rejected with a toast before anything is sent.
        correct("lc:99999999999:", "12345");
        assertEquals("Enter Valid 11 Digit Consumer No.", lastToast());

        synchronized (server) { // the server answers once both corrections are on their way
            correct("lc:99999999999:", "11223344557");
            correct("lc:88888888888:", "22334455667");
        }
        final DBHelper db = DBHelper.getInstance(screen);
        // Both corrected numbers must appear as keys once the answers have been applied to the
        // local records.
        waitFor("corrections", () -> db.loadAllLTConsumer("5102").containsKey("11223344557") && db.loadAllLTConsumer("5102").containsKey("22334455667"));
        assertEquals("Kalol Cold Storage", new JSONObject(db.loadAllLTConsumer("5102").get("22334455667").get("attribute")).getString("consumername"));
        JSONObject attribute = new JSONObject(db.loadAllLTConsumer("5102").get("11223344557").get("attribute"));
        // The corrected record comes back filled from the master: it is flagged verified, carries
        // the name, and switches to the verified consumer icon.
        assertTrue(attribute.getBoolean("varified"));
        assertEquals("Sita Devi", attribute.getString("consumername"));
        assertEquals(R.drawable.marker_consumer_v, marker(map, "lc:11223344557:").getIcon().resourceId);
        search(screen, R.id.lts_spnSearchItm, R.id.lts_edtSearchVal, "Consumer", "11223344557");
        assertEquals("11223344557", screen.selectedCons.getConsNumber());
        // Asking the server for the feeder's consumer locations confirms the corrected number
        // reached it, not only the local table.
        assertTrue(get("easysurvey_getLTconsumerLocation?feeder_id=5102").toString().contains("11223344557"));
    }

    /** Info of the consumer, Update Valid Number, the number, OK. */
    void correct(String consumer, String number) {
        select(consumer);
        // The negative button opens a second dialog for the number, which then becomes the latest
        // dialog; its first EditText takes the value.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        ((EditText) views(dialog().getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get()).setText(number);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void onlyEngineersMayCorrectAConsumerNumber() throws Exception {
        // This user logs in with the same seeded data but not as the junior engineer.
        downloadConsumers("2002", "ee@2002");
        select("lc:99999999999:");
        // For the unverified consumer, the number-correction button is hidden for this user.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void searchFindsATransformerOrAConsumer() throws Exception {
        openScreen();
        select("hl:2:");
        // The consumer is placed half a step south of the transformer.
        addConsumer("22334455667", -0.5, "lt_service_line_type", "Overhead Bunched");
        // Moving the camera four steps away first lets the latitude check show that the search
        // moved it.
        moveTo(4);
        search(screen, R.id.lts_spnSearchItm, R.id.lts_edtSearchVal, "Transformer", "2");
        assertEquals("2", screen.selectedXmr.getLocNoStr());
        assertEquals(LNG + STEP, map.getCameraPosition().target.longitude, 1e-9);

        search(screen, R.id.lts_spnSearchItm, R.id.lts_edtSearchVal, "Consumer", "22334455667");
        assertEquals("22334455667", screen.selectedCons.getConsNumber());
        assertEquals(LAT - 0.5 * STEP, map.getCameraPosition().target.latitude, 1e-9);

        search(screen, R.id.lts_spnSearchItm, R.id.lts_edtSearchVal, "Transformer", "9");
        // An unknown transformer number only gives the toast, and the search bar is closed either
        // way.
        assertEquals("No Record Found for ", lastToast());
        assertEquals(View.GONE, screen.findViewById(R.id.lts_laySearch).getVisibility());
    }
}
