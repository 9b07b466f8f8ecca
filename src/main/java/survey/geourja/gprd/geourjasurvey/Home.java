/*
 * Main screen after sign-in: it shows the stored office and feeder selection and lets the user
 * change it through six chained spinners (company, circle, division, subdivision, substation,
 * feeder), each filled from a server request keyed by the levels above it. Saving a feeder stores
 * it through DBHelper and queues five Volley downloads that copy that feeder's HT, HT route point,
 * LT and consumer rows into the local database. The same feeder id, kept in hm_txtFeederId, gates
 * the survey and upload screens and the clear-data dialog. All requests share one progress dialog.
 * The screen also checks permissions and GPS, and can download a newer APK through
 * DownloadManager, matching the completion broadcast by its enqueue id.
 */
package survey.geourja.gprd.geourjasurvey;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spinners and the plain labels hold the same six levels; only one set is visible at a time,
 * and the menu item and Save/Cancel swap between them.
 */
public class Home extends AppCompatActivity {

    private Spinner hm_spnCmp;
    private Spinner hm_spnCir;
    private Spinner hm_spnDiv;
    private Spinner hm_spnSdn;
    private Spinner hm_spnSst;
    private Spinner hm_spnFdr;
    private Button hm_btnSave;
    private Button hm_btnCancle;
    private TextView hm_txtCmp;
    private TextView hm_txtCir;
    private TextView hm_txtDiv;
    private TextView hm_txtSdn;
    private TextView hm_txtSst;
    private TextView hm_txtFdr;
    private TextView hm_txtFeederId;
    private TextView hm_txtUsername;
    private TextView hm_txtPassword;
    private TextView hm_txtDesign;
    private TextView hm_txtOffice;
    private TextView hm_txtWelcm;
    private TextView hm_txtUpdateApp;
    private TextView hm_txtDownloadComplete;
    /**
     * Kept as a field so the completion receiver and txtUpdateApp_click use the same service.
     */
    DownloadManager downloadManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired, or the
     * receiver leaks or unregister throws.
     */
    BroadcastReceiver onComplete;
    /**
     * Id returned by enqueue in txtUpdateApp_click; it stays null until a download starts, so the
     * receiver ignores every broadcast before then.
     */
    Long refid;

    private ProgressDialog pDialog;
    private DBHelper dbObj;

    /**
     * When false, selecting that level does not reload the next level from the server. setOffice
     * clears a flag when the launching intent fixes the level below it. Example: extras with both
     * company and circle clear flgCmpChng, so picking the company keeps the one-item circle list.
     */
    Boolean flgCmpChng = true, flgCirChng = true, flgDivChng = true, flgSdnChng = true;
    /**
     * Maps each name in the last loaded list to its server id. It is filled only when a response
     * carries "ids", and each response clears it, so after a feeder list loads it maps feeder name
     * to feeder id. A repeated name keeps the last id.
     */
    HashMap<String, String> feederIds = new HashMap<>();

    /**
     * The order of these labels matches the indexes of checked_state and the if-checks in both
     * dialogs; index 0 covers both HT line data and HT route points.
     */
    final CharSequence[] popItm = new CharSequence[]{"HT Line Data", "LT Line Data", "HT Consumer", "LT Consumer"};
    /**
     * Shared by the download and the clear dialogs, so a tick left set in one shows up in the
     * other.
     */
    final boolean[] checked_state = new boolean[]{false, false, false, false};

    /**
     * Order matters: initControl binds the views and fills SurveyFieldsSingleton.formFieldJson
     * from preferences before checkAPKUpdate reads it and may show hm_txtUpdateApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initControl();
        checkAPKUpdate();
        gpsStatusCheck();

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // DownloadManager sends this broadcast for every download on the device, so the id
                // is compared before anything else is done.
                String action = intent.getAction();
                //Fetching the download id received with the broadcast
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                //Checking if the received broadcast is for our enqueued download by matching download id
                if (refid != null && referenceId == refid) {
                    // The receiver is registered for this action only; the check also guards
                    // against any other intent reaching it.
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(refid);
                        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // The cursor holds the row for refid only; if the row is gone, moveToFirst
                        // is false and nothing changes on screen.
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                hm_txtUpdateApp.setVisibility(View.GONE);
                                hm_txtDownloadComplete.setVisibility(View.VISIBLE);
                                Toast.makeText(Home.this, "Download Completed", Toast.LENGTH_SHORT).show();
                            } else {
                                // This exact text is what txtDownloadComplete_click compares
                                // against to offer the manual link; the same string appears in
                                // txtUpdateApp_click, so all three must stay identical.
                                hm_txtDownloadComplete.setText("Error Occur, Click here to download manually.");
                            }
                        }
                        c.close();
                    }
                }
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onComplete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Replaces the icon of the first item in menu_home with the vertical-dots icon.
        menu.getItem(0).setIcon(R.drawable.ic_action_more_vert);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true to mark the item handled; unknown ids fall through to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.hom_mnu_chngFdr) {
            // The stored selection is read again so the spinners start at the values now on the
            // labels.
            HashMap<String, String> selFdr = dbObj.getSelectedFeeder();
            hm_spnCmp.setVisibility(View.VISIBLE);
            hm_spnCir.setVisibility(View.VISIBLE);
            hm_spnDiv.setVisibility(View.VISIBLE);
            hm_spnSdn.setVisibility(View.VISIBLE);
            hm_spnSst.setVisibility(View.VISIBLE);
            hm_spnFdr.setVisibility(View.VISIBLE);
            hm_txtCmp.setVisibility(View.GONE);
            hm_txtCir.setVisibility(View.GONE);
            hm_txtDiv.setVisibility(View.GONE);
            hm_txtSdn.setVisibility(View.GONE);
            hm_txtSst.setVisibility(View.GONE);
            hm_txtFdr.setVisibility(View.GONE);
            hm_btnSave.setVisibility(View.VISIBLE);
            hm_btnCancle.setVisibility(View.VISIBLE);

            // Each call selects the stored value only if that spinner's adapter already lists it;
            // setSpnner leaves a spinner unchanged when its adapter is missing or empty.
            setSpnner(hm_spnCmp, selFdr.get("company"));
            setSpnner(hm_spnCir, selFdr.get("circle"));
            setSpnner(hm_spnDiv, selFdr.get("division"));
            setSpnner(hm_spnSdn, selFdr.get("subdivision"));
            setSpnner(hm_spnSst, selFdr.get("substation"));
            setSpnner(hm_spnFdr, selFdr.get("feeder"));
            return true;

        }else if (id == R.id.hom_mnu_logout) {

            // Log out blanks the four office levels in default preferences and clears the stored
            // user login, then ends the whole process so the next start begins from a fresh state.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("subdivision", "")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("division", "")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("circle", "")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("company", "")
                    .apply();

            dbObj.updateUserLogin(null,null,null,null,null);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            return true;
        }else if (id == R.id.hom_mnu_downData) {
            downDataDialog();
            return true;

        }else if (id == R.id.hom_mnu_ClrData) {
            deleteDataDialog();
            return true;

        }else if (id == R.id.hom_mnu_AboutApp) {

            Intent intent = new Intent(this, AboutApp.class);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the four data kinds as checkboxes and on confirm queues one download per ticked kind,
     * two for HT line data. The downloads use the feeder id on screen and do nothing if it is
     * empty.
     */
    public void downDataDialog(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                .setTitle("Choose a Option to Download")
                .setMultiChoiceItems(popItm, checked_state, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the index into popItm, so ticks map straight onto
                        // checked_state.
                        checked_state[which] = isChecked;
                    }
                })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Download Data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(checked_state[0]){
                            downFdrDataHT();
                            downFdrDataHTUgRpoint();
                        }
                        if(checked_state[1]) downFdrDataLT();
                        if(checked_state[2]) downFdrDataHTCon();
                        if(checked_state[3]) downFdrDataLTCon();
                        // Every tick is reset after use so the next dialog opens with nothing
                        // selected; Cancel skips this reset.
                        for (int i=0; i<checked_state.length; i++) {
                            if(checked_state[i]) checked_state[i] = false;
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog1 = builder1.create();

        // show alert dialog
        alertdialog1.show();
    }

    /**
     * Deletes local rows of the ticked kinds for the current feeder id only; other feeders' rows
     * stay. Clearing is required before a kind can be downloaded again, because each download
     * stops when rows for that feeder already exist.
     */
    public void deleteDataDialog(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                .setTitle("Clear Synchronized & Unsynchronized Data")
                .setMultiChoiceItems(popItm, checked_state, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked_state[which] = isChecked;
                    }
                })

                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear Data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(checked_state[0]) {
                            // HT line data covers both the HT locations and the HT route points,
                            // matching the two downloads queued for the same option.
                            dbObj.deleteGeoLocationHT(hm_txtFeederId.getText().toString());
                            dbObj.deleteRPointHTUG(hm_txtFeederId.getText().toString());
                        }
                        if(checked_state[1]) dbObj.deleteGeoLocationLT(hm_txtFeederId.getText().toString());
                        if(checked_state[2]) dbObj.deleteHTConsumer(hm_txtFeederId.getText().toString());
                        if(checked_state[3]) dbObj.deleteLTConsumer(hm_txtFeederId.getText().toString());
                        for (int i=0; i<checked_state.length; i++) {
                            if(checked_state[i]) checked_state[i] = false;
                        }
                        // The toast is shown even when no box was ticked.
                        Toast.makeText(Home.this, "Record Deleted from Mobile Database", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog1 = builder1.create();

        // show alert dialog
        alertdialog1.show();
    }

    /**
     * Starts the APK download using the "APK Path" URL and "APK Name" from the survey fields JSON.
     * Any exception while building or queuing the request, such as a missing key or no JSON at
     * all, switches to the manual-download text instead.
     */
    public void txtUpdateApp_click(View view) {
        SurveyFieldsSingleton.getInstance(this);
        JSONObject jobj = SurveyFieldsSingleton.formFieldJson;

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(jobj.getString("APK Path")));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(true);
            request.setTitle("New version Downloading : " + jobj.getString("APK Name"));
            request.setDescription("Downloading " + jobj.getString("APK Name"));
            request.setVisibleInDownloadsUi(true);
            // The file lands in the public Downloads folder under GEOURJA with the name taken from
            // the JSON; the WRITE_EXTERNAL_STORAGE permission asked for in gpsStatusCheck is
            // needed for this on older Android versions.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/GEOURJA/" + jobj.getString("APK Name"));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            // Stored so the completion receiver can match this download; starting a second
            // download replaces the id, and only the newest one is then tracked.
            refid = downloadManager.enqueue(request);
        } catch (Exception e) {
            hm_txtUpdateApp.setVisibility(View.GONE);
            hm_txtDownloadComplete.setText("Error Occur, Click here to download manually.");
            hm_txtDownloadComplete.setVisibility(View.VISIBLE);
            return;
        }

        hm_txtUpdateApp.setVisibility(View.GONE);
        hm_txtDownloadComplete.setText("Downloading... Please wait.");
        hm_txtDownloadComplete.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the label shows the error text; when it reads "Downloading... Please wait."
     * or the completed message, clicks do nothing.
     */
    public void txtDownloadComplete_click(View view) {
        if (hm_txtDownloadComplete.getText().toString().equals("Error Occur, Click here to download manually.")) {
            Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
            myWebLink.setData(Uri.parse("http://apps.example/survey_api/EasySurvey_3.1.apk"));
            startActivity(myWebLink);
        }
    }

    /**
     * The feeder id must be neither empty nor "0" before a survey can start; the same check and
     * the same four extras are used by the LT survey and upload buttons.
     */
    public void btnHtSurvey_click(View view) {
        if (!hm_txtFeederId.getText().toString().equals("") && !hm_txtFeederId.getText().toString().equals("0")) {
            Intent intent = new Intent(this, HTSurveyActivity.class);
            intent.putExtra("feederId", hm_txtFeederId.getText().toString());
            intent.putExtra("username", hm_txtUsername.getText().toString());
            intent.putExtra("office", hm_txtOffice.getText().toString());
            intent.putExtra("design", hm_txtDesign.getText().toString());
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Please Select any feeder first..!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same guard and extras as the HT survey button, opening the LT survey screen.
     */
    public void btnLtSurvey_click(View view) {
        if (!hm_txtFeederId.getText().toString().equals("") && !hm_txtFeederId.getText().toString().equals("0")) {
            Intent intent = new Intent(this, LTSurveyActivity.class);
            intent.putExtra("feederId", hm_txtFeederId.getText().toString());
            intent.putExtra("username", hm_txtUsername.getText().toString());
            intent.putExtra("office", hm_txtOffice.getText().toString());
            intent.putExtra("design", hm_txtDesign.getText().toString());
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Please Select any feeder first..!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same guard and extras, opening the upload screen for the current feeder.
     */
    public void btnUploadData_click(View view) {
        if (!hm_txtFeederId.getText().toString().equals("") && !hm_txtFeederId.getText().toString().equals("0")) {
            Intent intent = new Intent(this, UploadDataActivity.class);
            intent.putExtra("feederId", hm_txtFeederId.getText().toString());
            intent.putExtra("username", hm_txtUsername.getText().toString());
            intent.putExtra("office", hm_txtOffice.getText().toString());
            intent.putExtra("design", hm_txtDesign.getText().toString());
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Please Select any feeder first..!", Toast.LENGTH_LONG).show();
        }
    }

    public void btnSave_click(View view) {
        // Each level's list is dropped while the next one loads, so the feeder list is missing
        // until the chosen levels have all loaded.
        if (hm_spnFdr.getSelectedItem() == null) {
            Toast.makeText(this, "Please Select any feeder first..!", Toast.LENGTH_LONG).show();
            return;
        }
        // The labels are updated before saving, so they show the new selection even if the
        // database write fails.
        hm_txtCmp.setText(hm_spnCmp.getSelectedItem().toString());
        hm_txtCir.setText(hm_spnCir.getSelectedItem().toString());
        hm_txtDiv.setText(hm_spnDiv.getSelectedItem().toString());
        hm_txtSdn.setText(hm_spnSdn.getSelectedItem().toString());
        hm_txtSst.setText(hm_spnSst.getSelectedItem().toString());
        hm_txtFdr.setText(hm_spnFdr.getSelectedItem().toString());
        // The id comes from feederIds, which holds the ids of the feeder list now on screen; a
        // name missing from the map gives null here and in the saved row.
        hm_txtFeederId.setText(feederIds.get(hm_spnFdr.getSelectedItem().toString()));

        // Returns true when the selection was stored; only then are the five data sets downloaded
        // for the new feeder id now in hm_txtFeederId.
        boolean flg = dbObj.updateFeederSelection(
                hm_spnCmp.getSelectedItem().toString(),
                hm_spnCir.getSelectedItem().toString(),
                hm_spnDiv.getSelectedItem().toString(),
                hm_spnSdn.getSelectedItem().toString(),
                hm_spnSst.getSelectedItem().toString(),
                hm_spnFdr.getSelectedItem().toString(),
                feederIds.get(hm_spnFdr.getSelectedItem().toString())
        );
        if (flg) {
            Toast.makeText(this, "Record Inserted in DB", Toast.LENGTH_LONG).show();

            // All five requests are queued together and share one progress dialog; the first
            // response to return hides it while the others may still be running.
            downFdrDataHT();
            downFdrDataHTUgRpoint();
            downFdrDataLT();
            downFdrDataHTCon();
            downFdrDataLTCon();

        } else {
            Toast.makeText(this, "Failed to Inserted in DB", Toast.LENGTH_LONG).show();
        }

        // Returns to the label view whether or not the save succeeded.
        btnCancle_click(view);
    }

    /**
     * Reverses the menu's change-feeder view: hides the spinners and the buttons and shows the
     * labels again, without touching any stored value.
     */
    public void btnCancle_click(View view) {
        hm_spnCmp.setVisibility(View.GONE);
        hm_spnCir.setVisibility(View.GONE);
        hm_spnDiv.setVisibility(View.GONE);
        hm_spnSdn.setVisibility(View.GONE);
        hm_spnSst.setVisibility(View.GONE);
        hm_spnFdr.setVisibility(View.GONE);
        hm_txtCmp.setVisibility(View.VISIBLE);
        hm_txtCir.setVisibility(View.VISIBLE);
        hm_txtDiv.setVisibility(View.VISIBLE);
        hm_txtSdn.setVisibility(View.VISIBLE);
        hm_txtSst.setVisibility(View.VISIBLE);
        hm_txtFdr.setVisibility(View.VISIBLE);
        hm_btnSave.setVisibility(View.GONE);
        hm_btnCancle.setVisibility(View.GONE);
    }

    /**
     * Splits the username: the first two characters plus "VCL" form the company and the rest is
     * the login name. Example: "AB123" gives company "ABVCL" and user "123". A username shorter
     * than two characters makes substring throw.
     */
    public void btnDashboard_click(View view) {
        String cmp = hm_txtUsername.getText().toString().substring(0, 2) + "VCL";
        String usrName = hm_txtUsername.getText().toString().substring(2);
        String pass = hm_txtPassword.getText().toString();

        Intent intent = new Intent(this, WebDashboardActivity.class);
        intent.putExtra("username", usrName);
        intent.putExtra("password", pass);
        intent.putExtra("company", cmp);
        startActivity(intent);
    }

    public void btnMyLocation_click(View view) {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivity(intent);
    }

    /**
     * Binds the views, sets up the database helper and progress dialog, loads the fixed company
     * list, wires the cascade listeners, then applies the stored selection and the login's fixed
     * office levels.
     */
    private void initControl() {
        this.hm_txtUpdateApp = (TextView) findViewById(R.id.hm_txtUpdateApp);
        this.hm_txtDownloadComplete = (TextView) findViewById(R.id.hm_txtDownloadComplete);

        this.hm_txtWelcm = (TextView) findViewById(R.id.hm_txtWelcm);
        this.hm_txtCmp = (TextView) findViewById(R.id.hm_txtCmp);
        this.hm_txtCir = (TextView) findViewById(R.id.hm_txtCir);
        this.hm_txtDiv = (TextView) findViewById(R.id.hm_txtDiv);
        this.hm_txtSdn = (TextView) findViewById(R.id.hm_txtSdn);
        this.hm_txtSst = (TextView) findViewById(R.id.hm_txtSst);
        this.hm_txtFdr = (TextView) findViewById(R.id.hm_txtFdr);
        this.hm_txtFeederId = (TextView) findViewById(R.id.hm_txtFeederId);
        this.hm_txtUsername = (TextView) findViewById(R.id.hm_txtUsername);
        this.hm_txtOffice = (TextView) findViewById(R.id.hm_txtOffice);
        this.hm_txtDesign = (TextView) findViewById(R.id.hm_txtDesign);
        this.hm_txtPassword = (TextView) findViewById(R.id.hm_txtPassword);
        this.hm_spnCmp = (Spinner) findViewById(R.id.hm_spnCmp);
        this.hm_spnCir = (Spinner) findViewById(R.id.hm_spnCir);
        this.hm_spnDiv = (Spinner) findViewById(R.id.hm_spnDiv);
        this.hm_spnSdn = (Spinner) findViewById(R.id.hm_spnSdn);
        this.hm_spnSst = (Spinner) findViewById(R.id.hm_spnSst);
        this.hm_spnFdr = (Spinner) findViewById(R.id.hm_spnFdr);
        this.hm_btnSave = (Button) findViewById(R.id.hm_btnSave);
        this.hm_btnCancle = (Button) findViewById(R.id.hm_btnCancle);


        dbObj = DBHelper.getInstance(this);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");

        // Index 0 is a prompt; every listener below ignores position 0, so choosing the prompt
        // never triggers a server call.
        String[] comapany = {"Please Select", "UGVCL", "DGVCL", "MGVCL", "PGVCL"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, comapany);
        hm_spnCmp.setAdapter(spinnerArrayAdapter);

        hm_spnCmp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a company loads the circles for it; the next three listeners repeat this
                // pattern one level lower each.
                if (hm_spnCmp.getSelectedItemPosition() > 0 && flgCmpChng) {
                    officeSelectionChage("circle", hm_spnCir, "circle");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        hm_spnCir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (hm_spnCir.getSelectedItemPosition() > 0 && flgCirChng) {
                    officeSelectionChage("division", hm_spnDiv, "division");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        hm_spnDiv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (hm_spnDiv.getSelectedItemPosition() > 0 && flgDivChng) {
                    officeSelectionChage("subdivision", hm_spnSdn, "subdivision");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        hm_spnSdn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (hm_spnSdn.getSelectedItemPosition() > 0 && flgSdnChng) {
                    officeSelectionChage("substation", hm_spnSst, "substation");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        hm_spnSst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This level has no flag, so a chosen substation always loads its feeders from the
                // server.
                if (hm_spnSst.getSelectedItemPosition() > 0) {
                    officeSelectionChage("feeder", hm_spnFdr, "feeder");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // getSelectedFeeder fills the labels from the database first; setOffice then overwrites
        // the labels and spinners for any level the launching intent fixes.
        getSelectedFeeder();
        setOffice();

        //////////////////////////////////GET SURVEY FIELDS/////////////////////////////////////
        SurveyFieldsSingleton.getInstance(getApplicationContext());
        // Falls back to the JSON saved under "surveyFields" in preferences. If none is saved the
        // empty string fails to parse, the toast shows the parse error and formFieldJson stays
        // null, so checkAPKUpdate shows no update link.
        if (SurveyFieldsSingleton.formFieldJson == null) {
            try {
                String defaultJson = PreferenceManager.getDefaultSharedPreferences(this).getString("surveyFields", "");
                SurveyFieldsSingleton.getInstance(getApplicationContext());
                SurveyFieldsSingleton.formFieldJson = new JSONObject(defaultJson);
            } catch (JSONException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        ////////////////////////////////////////////////////////////////////////////////////////


    }

    /**
     * Copies the stored feeder selection into the labels and the login values from the launching
     * intent into hidden labels that the buttons later read. It expects the intent to carry
     * extras; getExtras returning null would throw here.
     */
    private void getSelectedFeeder() {
        HashMap<String, String> selFdr = dbObj.getSelectedFeeder();

        hm_txtCmp.setText(selFdr.get("company"));
        hm_txtCir.setText(selFdr.get("circle"));
        hm_txtDiv.setText(selFdr.get("division"));
        hm_txtSdn.setText(selFdr.get("subdivision"));
        hm_txtSst.setText(selFdr.get("substation"));
        hm_txtFdr.setText(selFdr.get("feeder"));
        hm_txtFeederId.setText(selFdr.get("feederid"));

        hm_txtUsername.setText(this.getIntent().getExtras().getString("username"));
        hm_txtPassword.setText(this.getIntent().getExtras().getString("password"));
        hm_txtOffice.setText(this.getIntent().getExtras().getString("office"));
        hm_txtDesign.setText(this.getIntent().getExtras().getString("design"));
        // The greeting is built from the fullname, design and office extras; a missing extra
        // appears as "null" in the text.
        hm_txtWelcm.setText("Welcome," + this.getIntent().getExtras().getString("fullname") + " , " + this.getIntent().getExtras().getString("design") + " , " + this.getIntent().getExtras().getString("office"));

    }

    /**
     * For each office level the launching intent names, the spinner is reduced to the prompt plus
     * that single value, and the flag of the level above is cleared so choosing the parent does
     * not replace this list with a server list.
     */
    private void setOffice() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("company")) {
                hm_spnCmp.setAdapter(null);
                List<String> cmp = new ArrayList<String>();
                cmp.add("Please Select");
                cmp.add(extras.getString("company"));
                // The company list shrinks from the four fixed entries to the prompt and the one
                // company from the intent.
                hm_spnCmp.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, cmp));

                hm_txtCmp.setText(extras.getString("company"));
            }
            if (extras.containsKey("circle")) {
                flgCmpChng = false;
                hm_spnCir.setAdapter(null);
                List<String> cir = new ArrayList<String>();
                cir.add("Please Select");
                cir.add(extras.getString("circle"));
                hm_spnCir.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, cir));

                hm_txtCir.setText(extras.getString("circle"));
            }
            if (extras.containsKey("division")) {
                flgCirChng = false;
                hm_spnDiv.setAdapter(null);
                List<String> div = new ArrayList<String>();
                div.add("Please Select");
                div.add(extras.getString("division"));
                hm_spnDiv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, div));

                hm_txtDiv.setText(extras.getString("division"));
            }
            if (extras.containsKey("subdivision")) {
                flgDivChng = false;
                hm_spnSdn.setAdapter(null);
                List<String> sdn = new ArrayList<String>();
                sdn.add("Please Select");
                sdn.add(extras.getString("subdivision"));
                hm_spnSdn.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, sdn));

                hm_txtSdn.setText(extras.getString("subdivision"));
            }
        }
    }

    /**
     * Loads the list for one hierarchy level into spn. type picks which upper levels go into the
     * query and which JSON array is read from the reply; list is sent as the key. Each listener
     * passes the same word for both.
     */
    private void officeSelectionChage(final String type, final Spinner spn, String list) {
        // Passing null keeps the message left by hideDialog, normally "Please wait...".
        showDialog(null);

        String url = "";

        // Levels at or above the requested one send the spinner's current item and the rest send
        // "null". Example: type "substation" sends the company, circle, division and subdivision,
        // with substation and feeder as "null". URLEncoder turns spaces into "+", so the space
        // replacement changes only the company value, which is not encoded.
        try {
            // only the query part gets its spaces replaced
            url = getString(R.string.serverAPI) + "easysurvey_getDISCOMHierarchy" +
                    ("?key=" + list +
                    "&corporate=" + (type.equals("circle") || type.equals("division") || type.equals("subdivision")
                    || type.equals("substation") ||
                    type.equals("feeder") ? hm_spnCmp.getSelectedItem().toString() : "null") +
                    "&circle=" + (type.equals("division") || type.equals("subdivision") || type.equals("substation") ||
                    type.equals("feeder") ? URLEncoder.encode(hm_spnCir.getSelectedItem().toString(), "utf-8") : "null") +
                    "&division=" + (type.equals("subdivision") || type.equals("substation") ||
                    type.equals("feeder") ? URLEncoder.encode(hm_spnDiv.getSelectedItem().toString(), "utf-8") : "null") +
                    "&subdivision=" + (type.equals("substation") || type.equals("feeder") ? URLEncoder.encode(hm_spnSdn.getSelectedItem().toString(), "utf-8") : "null") +
                    "&substation=" + (type.equals("feeder") ? URLEncoder.encode(hm_spnSst.getSelectedItem().toString(), "utf-8") : "null") +
                    "&feeder=null").replaceAll(" ", "%20");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }


        // Stream the data from the Url
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideDialog();// Dismissing the progress dialog
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The reply must carry an "error" boolean; a reply without it lands in the
                    // JSONException handler.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // The array is read under the same name as type, so the server must answer
                        // with a key matching the requested level.
                        JSONArray listItm = jObj.getJSONArray(type);
                        JSONArray fdrId = null;
                        // Only some replies carry ids; the feeder list uses them so btnSave can
                        // look up a feeder id by name. When present, "ids" must be at least as
                        // long as the names array, or getString throws.
                        if (jObj.has("ids")) {
                            fdrId = jObj.getJSONArray("ids");
                        }

                        List<String> names = new ArrayList<>();
                        // The prompt is put at index 0 again so the listener's position check
                        // still skips it.
                        names.add("Please Select");
                        feederIds.clear();

                        for (int i = 0; i < listItm.length(); i++) {
                            names.add(listItm.getString(i));
                            if (jObj.has("ids")) {
                                feederIds.put(listItm.getString(i), fdrId.getString(i));
                            }
                        }

                        // Setting a new adapter resets the selection to the prompt, so the next
                        // level is not requested until the user picks an item.
                        spn.setAdapter(null);
                        spn.setAdapter(new ArrayAdapter(Home.this, android.R.layout.simple_list_item_1, names));

                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };
        // The request runs in the background, so the clearing below happens before the reply
        // arrives and the lower spinners stay empty until the user works down to them again.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);

        // Every level below the one being reloaded is emptied so no list from an older parent can
        // be saved with the new one. Example: type "circle" empties division, subdivision,
        // substation and feeder.
        if (type.equals("company")) {
            hm_spnCir.setAdapter(null);
            hm_spnDiv.setAdapter(null);
            hm_spnSdn.setAdapter(null);
            hm_spnSst.setAdapter(null);
            hm_spnFdr.setAdapter(null);
        } else if (type.equals("circle")) {
            hm_spnDiv.setAdapter(null);
            hm_spnSdn.setAdapter(null);
            hm_spnSst.setAdapter(null);
            hm_spnFdr.setAdapter(null);
        } else if (type.equals("division")) {
            hm_spnSdn.setAdapter(null);
            hm_spnSst.setAdapter(null);
            hm_spnFdr.setAdapter(null);
        } else if (type.equals("subdivision")) {
            hm_spnSst.setAdapter(null);
            hm_spnFdr.setAdapter(null);
        } else if (type.equals("substation")) {
            hm_spnFdr.setAdapter(null);
        }
    }

    /**
     * Downloads the HT line locations of the current feeder into the local table. Nothing is sent
     * when the feeder id label is empty.
     */
    private void downFdrDataHT() {
        if (hm_txtFeederId.getText() != null && !hm_txtFeederId.getText().toString().equals("")) {

            final String fdrId = hm_txtFeederId.getText().toString();

            showDialog("Please wait while downloding HT Data..");
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    getString(R.string.serverAPI) + "easysurvey_getHTLocation?feeder_id=" + fdrId
                    , new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideDialog();// Dismissing the progress dialog
                    try {
                        JSONObject jObj = new JSONObject(response);

                        // The feeder id used from here on comes from the reply, not from the
                        // label, and shadows the outer fdrId.
                        String fdrId = jObj.getString("feederid");

                        //check for some record already exist
                        if ((Integer.parseInt(jObj.getString("totalrecords")) > 0) && (dbObj.getAllGeoLocationHT(fdrId).size() > 0)) {
                            Toast.makeText(getApplicationContext(), "Some record in HT Line already exist. Please clear it first !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (fdrId != null && !fdrId.equals("")) {
                            JSONArray data = jObj.getJSONArray("data");
                                /*
                                 * Storing server DB data to mobile DB in GeoLocation of current feederId
                                 */
                            // looping through All nodes
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                // Each row is inserted as it is read; if a later row lacks a
                                // field, the JSONException ends the loop and rows already inserted
                                // stay in the table.
                                dbObj.insertGeoLocationHT(
                                        row.getString("locationnostr"),
                                        new LatLng(Double.parseDouble(row.getString("latitude")), Double.parseDouble(row.getString("longitude"))),
                                        row.getString("loctype"),
                                        row.getString("feeder_id"),
                                        Integer.parseInt(row.getString("serverid")),
                                        row.getJSONObject("attribute").toString()
                                );

                            }

                            // The count shown is the server's totalrecords, not the number of rows
                            // inserted.
                            Toast.makeText(getApplicationContext(), "Total HT Record Downloded : " + jObj.getString("totalrecords"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e + "No Record Found", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    Toast.makeText(Home.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    return map;
                }

            };

            // 5000 ms timeout with one retry; with multiplier 1.0 Volley doubles the timeout for
            // the retry to 10000 ms. The same policy is used by every download below.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Downloads the HT route points of the current feeder, following the same steps as
     * downFdrDataHT but writing to the route point table.
     */
    private void downFdrDataHTUgRpoint() {
        if (hm_txtFeederId.getText() != null && !hm_txtFeederId.getText().toString().equals("")) {

            final String fdrId = hm_txtFeederId.getText().toString();

            showDialog("Please wait while downloding HT Route Point Data..");
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    getString(R.string.serverAPI) + "easysurvey_getHTUgRpoint?feeder_id=" + fdrId
                    , new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideDialog();// Dismissing the progress dialog
                    try {
                        JSONObject jObj = new JSONObject(response);

                        String fdrId = jObj.getString("feederid");

                        //check for some record already exist
                        if ((Integer.parseInt(jObj.getString("totalrecords")) > 0) && (dbObj.getAllRPointHTUG(fdrId).size() > 0)) {
                            Toast.makeText(getApplicationContext(), "Some record in HT Route Point already exist. Please clear it first !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (fdrId != null && !fdrId.equals("")) {
                            JSONArray data = jObj.getJSONArray("data");
                                /*
                                 * Storing server DB data to mobile DB in RPoint Of HTLine of current feederId
                                 */
                            // looping through All nodes
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                dbObj.insertRPointHTUG(
                                        new LatLng(Double.parseDouble(row.getString("latitude")), Double.parseDouble(row.getString("longitude"))),
                                        row.getString("feederid"),
                                        row.getString("htlocnostr"),
                                        row.getInt("indx"),
                                        row.getJSONObject("attribute").toString(),
                                        row.getString("direction").charAt(0),
                                        Integer.parseInt(row.getString("serverid"))
                                );

                            }

                            Toast.makeText(getApplicationContext(), "Total HT RoutePoint Downloded : " + jObj.getString("totalrecords"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e + " : No Record Found", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    Toast.makeText(Home.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    return map;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Downloads HT consumers of the current feeder using the same check-then-insert steps as the
     * line downloads.
     */
    private void downFdrDataHTCon() {
        if (hm_txtFeederId.getText() != null && !hm_txtFeederId.getText().toString().equals("")) {

            final String fdrId = hm_txtFeederId.getText().toString();

            // This message matches the HT line download, so the dialog text does not tell the two
            // apart.
            showDialog("Please wait while downloding HT Data..");
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    getString(R.string.serverAPI) + "easysurvey_getHTconsumerLocation?feeder_id=" + fdrId
                    , new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideDialog();// Dismissing the progress dialog
                    try {
                        JSONObject jObj = new JSONObject(response);

                        String fdrId = jObj.getString("feederid");

                        //check for some record already exist
                        if ((Integer.parseInt(jObj.getString("totalrecords")) > 0) && (dbObj.loadAllHTConsumer(fdrId).size() > 0)) {
                            Toast.makeText(getApplicationContext(), "Some record already exist. In HT Consumer Please clear it first !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (fdrId != null && !fdrId.equals("")) {
                            JSONArray data = jObj.getJSONArray("data");
                                /*
                                 * Storing server DB data to mobile DB in HT Consumer of current feederId
                                 */
                            // looping through All nodes
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                dbObj.insertHTConsumer(
                                        row.getString("con_num"),
                                        new LatLng(Double.parseDouble(row.getString("latitude")), Double.parseDouble(row.getString("longitude"))),
                                        row.getString("feeder_id"),
                                        row.getString("htlocnostr"),
                                        Integer.parseInt(row.getString("serverid"))
                                );

                            }

                            Toast.makeText(getApplicationContext(), "Total HT Consumer Record Downloded : " + jObj.getString("totalrecords"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "No Record Found", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    Toast.makeText(Home.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    return map;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Downloads LT line locations of the current feeder, again refusing when local LT rows for it
     * exist.
     */
    private void downFdrDataLT() {
        if (hm_txtFeederId.getText() != null && !hm_txtFeederId.getText().toString().equals("")) {

            final String fdrId = hm_txtFeederId.getText().toString();

            showDialog("Please wait while downloding LT Data..");
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    getString(R.string.serverAPI) + "easysurvey_getLTLocation?feeder_id=" + fdrId
                    , new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideDialog();// Dismissing the progress dialog
                    try {
                        JSONObject jObj = new JSONObject(response);

                        String fdrId = jObj.getString("feederid");

                        //check for some record already exist
                        if ((Integer.parseInt(jObj.getString("totalrecords")) > 0) && (dbObj.getGeoLocationLTCount(fdrId) > 0)) {
                            Toast.makeText(getApplicationContext(), "Some record already exist. In LT Line Please clear it first !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (fdrId != null && !fdrId.equals("")) {
                            JSONArray data = jObj.getJSONArray("data");
                                /*
                                 * Storing server DB data to mobile DB in GeoLocation of current feederId
                                 */
                            // looping through All nodes
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                // LT rows also carry a transformer reference and circuit number,
                                // both read as required fields.
                                dbObj.insertGeoLocationLT(
                                        row.getString("locationnostr"),
                                        new LatLng(Double.parseDouble(row.getString("latitude")), Double.parseDouble(row.getString("longitude"))),
                                        row.getString("loctype"),
                                        row.getString("feeder_id"),
                                        row.getString("xmrnostr"),
                                        row.getString("circuitno"),
                                        Integer.parseInt(row.getString("serverid")),
                                        row.getJSONObject("attribute").toString()
                                );

                            }

                            Toast.makeText(getApplicationContext(), "Total LT Record Downloded : " + jObj.getString("totalrecords"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "No Record Found", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    Toast.makeText(Home.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    return map;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Downloads LT consumers of the current feeder with the same check-then-insert steps.
     */
    private void downFdrDataLTCon() {
        if (hm_txtFeederId.getText() != null && !hm_txtFeederId.getText().toString().equals("")) {

            final String fdrId = hm_txtFeederId.getText().toString();

            showDialog("Please wait while downloding LT Data..");
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    getString(R.string.serverAPI) + "easysurvey_getLTconsumerLocation?feeder_id=" + fdrId
                    , new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideDialog();// Dismissing the progress dialog
                    try {
                        JSONObject jObj = new JSONObject(response);

                        String fdrId = jObj.getString("feederid");

                        //check for some record already exist
                        if ((Integer.parseInt(jObj.getString("totalrecords")) > 0) && (dbObj.loadAllLTConsumer(fdrId).size() > 0)) {
                            Toast.makeText(getApplicationContext(), "Some record already exist. In LT Consumer Please clear it first !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (fdrId != null && !fdrId.equals("")) {
                            JSONArray data = jObj.getJSONArray("data");
                                /*
                                 * Storing server DB data to mobile DB in LT Consumer of current feederId
                                 */
                            // looping through All nodes
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);

                                // circuitno and ltlocnostr are optional in the reply and are
                                // stored as null when absent; every other field is required.
                                dbObj.insertLTConsumer(
                                        row.getString("con_num"),
                                        new LatLng(Double.parseDouble(row.getString("latitude")), Double.parseDouble(row.getString("longitude"))),
                                        row.getString("feeder_id"),
                                        row.getString("xmrnostr"),
                                        row.has("circuitno") ? row.getString("circuitno") : null,
                                        row.has("ltlocnostr") ? row.getString("ltlocnostr") : null,
                                        Integer.parseInt(row.getString("serverid")),
                                        row.getJSONObject("attribute").toString()
                                );

                            }

                            Toast.makeText(getApplicationContext(), "Total LT Consumer Record Downloded : " + jObj.getString("totalrecords"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "No Record Found", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    Toast.makeText(Home.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    return map;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Selects the first adapter item whose text equals value; nothing changes when no item
     * matches. A null value matches nothing, because equals(null) is false.
     */
    public void setSpnner(Spinner spnr, String value) {
        SpinnerAdapter adap = spnr.getAdapter();

        if (spnr == null || spnr.getAdapter() == null || spnr.getAdapter().isEmpty()) {
            return;
        }

        for (int i = 0; i < adap.getCount(); i++) {
            if (adap.getItem(i).toString().equals(value)) {
                spnr.setSelection(i);
                break;
            }
        }
    }

    /**
     * Asks for both location permissions and storage write if any of the three is missing; the
     * request is asynchronous, so the GPS check below runs without waiting for the answer.
     */
    public void gpsStatusCheck(){
        int READ_REQUEST_CODE = 1;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    READ_REQUEST_CODE);
        }

        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // Only the GPS provider is checked; network location being on still shows the prompt.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    /**
     * Yes opens the system location settings; No only closes the dialog, leaving GPS off.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Your GPS seems to be disabled, do you want to enable it?");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the update link when the survey fields JSON lists a higher "APK Version" than the
     * app_version string. Example: 3.2 against 3.1 shows it; 3.1 against 3.1 does not. Any
     * exception, such as an unparseable version, is swallowed and leaves the link hidden.
     */
    private void checkAPKUpdate() {
        SurveyFieldsSingleton.getInstance(this);
        JSONObject jobj = SurveyFieldsSingleton.formFieldJson;
        if (jobj != null)
            try {
                if (jobj.has("APK Version")) {
                    Double latestVer = jobj.getDouble("APK Version");
                    Double curVer = Double.parseDouble(getString(R.string.app_version));

                    // Double compare treats versions as decimals, so 3.10 counts as lower than
                    // 3.2.
                    if (latestVer > curVer) {
                        hm_txtUpdateApp.setText("Click Hear to Update Application");
                        hm_txtUpdateApp.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }
    }

    /**
     * If the dialog is already showing, the new message is ignored, so with several downloads
     * running it keeps the first request's text.
     */
    private void showDialog(String msg) {
        if (!pDialog.isShowing()) {
            if (msg != null)
                pDialog.setMessage(msg);
            pDialog.show();
        }
    }

    /**
     * Resets the message so the next showDialog(null) shows the default text instead of the last
     * download's message.
     */
    private void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.setMessage("Please wait...");
            pDialog.dismiss();
        }
    }

}
