package survey.geourja.gprd.geourjasurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UploadTest extends SurveyTestBase {
    static final String F = "5102";
    UploadDataActivity screen;
    Home home;

    /** A surveyed feeder as the survey screens store it, nothing uploaded yet. */
    static void storeSurvey() {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        LTSurveyTest.storeHtNetwork();
        db.insertGeoLocationHT("4", new LatLng(23.1, 72.5016), "CTPT", F, null, "{\"line_type\":\"Overhead\"}");
        db.insertRPointHTUG(new LatLng(23.1004, 72.5), F, "1", 1, "{\"phy_mrk\":\"Yes\"}", 't', null);
        db.insertGeoLocationLT("1", new LatLng(23.1004, 72.5004), "LT Pole", F, "2", "1", null, "{\"line_type\":\"Underground\"}");
        db.insertGeoLocationLT("2", new LatLng(23.1008, 72.5004), "LT Pole", F, "2", "1", null, "{\"line_type\":\"Underground\"}");
        db.insertLTConsumer("11223344556", new LatLng(23.1005, 72.5005), F, "2", "1", "1", null, "{\"lt_service_line_type\":\"Underground\"}");
        db.insertLTConsumer("99999999999", new LatLng(23.0998, 72.5004), F, "2", null, null, null, "{\"lt_service_line_type\":\"Underground\"}");
        db.insertHTConsumer("12345", new LatLng(23.1001, 72.5016), F, "4", null);
        db.insertGeoLocationHT("5", new LatLng(23.1, 72.502), "RMU with TC", F, null, "{\"line_type\":\"Overhead\"}");
        db.insertGeoLocationLT("1", new LatLng(23.1004, 72.502), "LT Pole", F, "5", "1", null, "{\"line_type\":\"Underground\"}");
        db.insertLTConsumer("22334455667", new LatLng(23.0998, 72.502), F, "5", null, null, null, "{\"lt_service_line_type\":\"Underground\"}");
        db.insertGeoLocationLT("1", new LatLng(23.0996, 72.5004), "LT Pole", F, "2", "10", null, "{\"line_type\":\"Underground\"}");
    }

    void openScreen() throws Exception {
        storeSurvey();
        home = homeWithFeeder();
        tap(home, "Upload Data");
        screen = Robolectric.buildActivity(UploadDataActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    String counts(String prefix) {
        return text(screen, id(prefix + "Tot")) + "/" + text(screen, id(prefix + "Synch")) + "/" + text(screen, id(prefix + "UnSynch"));
    }

    int id(String name) {
        return screen.getResources().getIdentifier("uld_txt" + name, "id", screen.getPackageName());
    }

    void upload(String category) throws InterruptedException {
        tap(screen, "Upload");
        waitFor(category + " upload", () -> {
            assertTrue("progress closed before the upload ended", ShadowDialog.getLatestDialog().isShowing() || counts(category).endsWith("/0"));
            return counts(category).endsWith("/0");
        });
    }

    void show(int item) {
        ((BottomNavigationView) screen.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    @Test
    public void countsEachCategoryAndShowsOnePanelAtATime() throws Exception {
        openScreen();
        assertEquals("6/0/6", counts("HT"));
        assertEquals("4/0/4", counts("LT"));
        assertEquals("3/0/3", counts("LTCon"));
        assertEquals("1/0/1", counts("HTCon"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.uld_layHTLine).getVisibility());
        show(R.id.uld_mnu_conslt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.uld_layConsumerLT).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.uld_layHTLine).getVisibility());
        show(R.id.uld_mnu_consht);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.uld_layConsumerHT).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.uld_layConsumerLT).getVisibility());
    }

    @Test
    public void uploadsWriteServerIdsBackAndAClearedFeederDownloadsTheSame() throws Exception {
        openScreen();
        upload("HT");
        assertEquals("6/6/0", counts("HT"));
        show(R.id.uld_mnu_ltLine);
        upload("LT");
        show(R.id.uld_mnu_conslt);
        upload("LTCon");
        show(R.id.uld_mnu_consht);
        upload("HTCon");
        assertEquals("", text(screen, R.id.uld_txtHTErr) + text(screen, R.id.uld_txtLTErr) + text(screen, R.id.uld_txtLTConErr) + text(screen, R.id.uld_txtHTConErr));
        DBHelper db = DBHelper.getInstance(screen);
        String ltPoleId = db.getGeoLocationLT("2", F, "2", "1").get("serverid");
        String consumerId = db.loadAllLTConsumer(F).get("99999999999").get("serverid");

        ((CheckBox) screen.findViewById(R.id.uld_chkHTConForceSynch)).setChecked(true);
        tap(screen, "Upload");
        waitFor("forced upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(screen, R.id.uld_txtHTConErr));

        shadowOf(home).clickMenuItem(R.id.hom_mnu_ClrData);
        HomeTest.checkAndConfirm(0, 1, 2, 3);
        assertEquals(0, db.loadAllLTConsumer(F).size());
        shadowOf(home).clickMenuItem(R.id.hom_mnu_downData);
        HomeTest.checkAndConfirm(0, 1, 2, 3);
        waitFor("downloads", () -> db.getAllGeoLocationHT(F).size() == 5 && db.getAllRPointHTUG(F).size() == 1 && db.getGeoLocationLTCount(F) == 4
                && db.loadAllLTConsumer(F).size() == 3 && db.loadAllHTConsumer(F).size() == 1);
        assertEquals(ltPoleId, db.getGeoLocationLT("2", F, "2", "1").get("serverid"));
        assertEquals(consumerId, db.loadAllLTConsumer(F).get("99999999999").get("serverid"));
        assertEquals("CTPT", db.getGeoLocationHT("4", F).get("loctype"));

        screen = Robolectric.buildActivity(UploadDataActivity.class, screen.getIntent()).setup().get();
        assertEquals("6/6/0", counts("HT"));
        assertEquals("4/4/0", counts("LT"));
        assertEquals("3/3/0", counts("LTCon"));
        assertEquals("1/1/0", counts("HTCon"));
    }

    @Test
    public void recordsTheServerAlreadyHoldsGetTheirIdsBack() throws Exception {
        openScreen();
        upload("HT");
        show(R.id.uld_mnu_ltLine);
        upload("LT");
        DBHelper db = DBHelper.getInstance(screen);
        String locationId = db.getGeoLocationHT("2", F).get("serverid");
        String poleId = db.getGeoLocationLT("1", F, "2", "1").get("serverid");
        db.updateGeoLocationHT(F, "2", (String) null);
        db.updateGeoLocationLT(F, "2", "1", "1", (String) null);

        screen = Robolectric.buildActivity(UploadDataActivity.class, screen.getIntent()).setup().get();
        assertEquals("6/5/1", counts("HT"));
        upload("HT");
        assertEquals(locationId, db.getGeoLocationHT("2", F).get("serverid"));
        show(R.id.uld_mnu_ltLine);
        upload("LT");
        assertEquals(poleId, db.getGeoLocationLT("1", F, "2", "1").get("serverid"));
    }

    @Test
    public void serverErrorsAreListedAndCanBeShared() throws Exception {
        openScreen();
        server.stop();
        tap(screen, "Upload");
        waitFor("errors", () -> text(screen, R.id.uld_txtHTErr).split("Connection refused").length == 1 + 5 + 1);
        assertEquals("6/0/6", counts("HT"));
        assertTrue(screen.findViewById(R.id.uld_txtHTErr).performClick());
        assertEquals("Want to Share this error ?", message());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(screen, R.id.uld_txtHTErr), share.getStringExtra(Intent.EXTRA_TEXT));

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        show(R.id.uld_mnu_ltLine);
        screen.findViewById(R.id.uld_txtLTErr).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        server = new surveyserver.SurveyServer(surveyserver.SurveyServer.PORT, "stubs/surveyserver/seed.json");
    }
}
