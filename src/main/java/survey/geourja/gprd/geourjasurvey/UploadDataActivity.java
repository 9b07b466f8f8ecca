/*
 * Uploads one feeder's surveyed network data from the local database to a server, one record at a
 * time, and shows how many records in each category are synced and unsynced. On start-up the
 * screen walks the feeder's HT locations depth-first from location "1". The walk fills five queues
 * (HT locations, HT route points, LT locations, LT consumers and HT consumers) with JSON strings
 * tagged "1:" when the local row already has a server id and "0:" when it does not. Each upload
 * button starts a chain that polls one queue, sends the record as a URL-encoded GET parameter
 * through Volley, writes the returned server id back locally, and calls itself from the response
 * callback for the next record. When a chain finds its queue empty it rebuilds every queue and
 * counter from the database and closes the shared progress dialog.
 */
package survey.geourja.gprd.geourjasurvey;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feeder id and username read from the launching intent scope every database lookup, and the
 * username is added to every uploaded record.
 */
public class UploadDataActivity extends AppCompatActivity {
    private LinearLayout uld_layHTLine,uld_layLTLine,uld_layConsumerLt,uld_layConsumerHt;
    private TextView uld_txtHTTot,uld_txtHTSynch,uld_txtHTUnSynch,uld_txtHTErr,uld_txtLTTot,uld_txtLTSynch,uld_txtLTUnSynch,uld_txtLTErr,uld_txtLTConTot,uld_txtLTConSynch,uld_txtLTConUnSynch,uld_txtLTConErr;
    private TextView uld_txtHTConTot,uld_txtHTConSynch,uld_txtHTConUnSynch,uld_txtHTConErr;
    private CheckBox uld_chkHTForceSynch,uld_chkLTForceSynch,uld_chkLTConForceSynch,uld_chkHTConForceSynch;
    private Button uld_btnHTSynchData,uld_btnLTSynchData,uld_btnLTConSynchData,uld_btnHTConSynchData;
    private String feederId,username;
    /**
     * A single progress dialog is shared by all four upload chains; showDialog opens it and the
     * end of each chain closes it through hideDialog.
     */
    private ProgressDialog pDialog;
    DBHelper dbObj;
    /**
     * Each entry has the form "<flag>:<json>", where flag 1 means the row already carries a
     * non-empty serverid and 0 means it does not. The upload methods strip this two-character
     * prefix before sending. The queues are filled only by showCountALL and its helpers and
     * drained by the matching saveLocationToServer method.
     */
    Queue<String> queueHTLoc,queueHTUgRp,queueLTLoc,queueLTCons,queueHTCons;
    /**
     * The counters are reset at the start of showCountALL and incremented while the queues are
     * built, so they always describe the queues as last rebuilt.
     */
    private int synchCountHT=0,unsynchCountHT=0,synchCountHTRp=0,unsynchCountHTRp=0,synchCountLT=0,unsynchCountLT=0,synchCountLTCon=0,unsynchCountLTCon=0,synchCountHTCon=0,unsynchCountHTCon=0;
    /**
     * These flags are copied from the force-sync checkboxes when an upload starts. When a flag is
     * false, entries tagged 1 are dropped without a request, so only records lacking a server id
     * are sent.
     */
    Boolean HTLocforce=false,LTLocforce=false,LTConforce=false,HTConforce=false;
    private BottomNavigationView navigation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_data);
        // initControl must run before showCountALL, which relies on the queues, database helper,
        // feeder id and text views that initControl sets up.
        initControl();
        showCountALL();
    }

    /**
     * Clears earlier HT errors, captures the force flag once for the whole run, and starts the HT
     * chain, which uploads HT locations first and then HT route points.
     */
    public void btnHTSynchData_click(View view){
        uld_txtHTErr.setText("");
        showDialog("Uploading");
        HTLocforce = uld_chkHTForceSynch.isChecked();
        saveLocationToServerHT();
    }

    /**
     * Starts the LT location chain; the checkbox state is read once here, so toggling it
     * mid-upload has no effect on the current run.
     */
    public void btnLTSynchData_click(View view){
        uld_txtLTErr.setText("");
        showDialog("Uploading");
        LTLocforce = uld_chkLTForceSynch.isChecked();
        saveLocationToServerLT();
    }

    /**
     * Starts the LT consumer chain, which covers consumers on LT locations and consumers attached
     * directly to transformers.
     */
    public void btnLTConSynchData_click(View view){
        uld_txtLTConErr.setText("");
        showDialog("Uploading");
        LTConforce = uld_chkLTConForceSynch.isChecked();
        saveLocationToServerLTCon();
    }

    /**
     * Starts the HT consumer chain, whose records are gathered from CTPT locations.
     */
    public void btnHTConSynchData_click(View view){
        uld_txtHTConErr.setText("");
        showDialog("Uploading");
        HTConforce = uld_chkHTConForceSynch.isChecked();
        saveLocationToServerHTCon();
    }

    public void txtHTErr_click(View view){
        // Does nothing when the HT error box is empty or holds only whitespace. Otherwise it asks
        // for confirmation, then hands the whole error text to the system share chooser as plain
        // text.
        if(uld_txtHTErr.getText().toString().trim().isEmpty()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Want to Share this error ?");
        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String shareBody = uld_txtHTErr.getText().toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HT Synchronisation Error");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Error Message"));
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void txtLTErr_click(View view){
        // Works the same way as the HT error share, but uses the text of the LT location error
        // box.
        if(uld_txtLTErr.getText().toString().trim().isEmpty()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Want to Share this error ?");
        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String shareBody = uld_txtLTErr.getText().toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HT Synchronisation Error");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Error Message"));
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void txtLTConErr_click(View view){
        // Works the same way for the LT consumer error box; a blank box opens no dialog.
        if(uld_txtLTConErr.getText().toString().trim().isEmpty()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Want to Share this error ?");
        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String shareBody = uld_txtLTConErr.getText().toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HT Synchronisation Error");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Error Message"));
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Binds the views, reads the intent extras, obtains the DBHelper instance, creates the
     * progress dialog and allocates the five queues. Every later method uses these fields without
     * checking them.
     */
    private void initControl() {
        uld_layHTLine = (LinearLayout)findViewById(R.id.uld_layHTLine);
        uld_layLTLine = (LinearLayout)findViewById(R.id.uld_layLTLine);
        uld_layConsumerLt = (LinearLayout)findViewById(R.id.uld_layConsumerLT);
        uld_layConsumerHt = (LinearLayout)findViewById(R.id.uld_layConsumerHT);
        uld_txtHTTot = (TextView)findViewById(R.id.uld_txtHTTot);
        uld_txtHTSynch = (TextView)findViewById(R.id.uld_txtHTSynch);
        uld_txtHTUnSynch = (TextView)findViewById(R.id.uld_txtHTUnSynch);
        uld_txtHTErr = (TextView)findViewById(R.id.uld_txtHTErr);
        uld_chkHTForceSynch = (CheckBox)findViewById(R.id.uld_chkHTForceSynch);
        uld_btnHTSynchData = (Button)findViewById(R.id.uld_btnHTSynchData);
        uld_txtLTTot = (TextView)findViewById(R.id.uld_txtLTTot);
        uld_txtLTSynch = (TextView)findViewById(R.id.uld_txtLTSynch);
        uld_txtLTUnSynch = (TextView)findViewById(R.id.uld_txtLTUnSynch);
        uld_txtLTErr = (TextView)findViewById(R.id.uld_txtLTErr);
        uld_chkLTForceSynch = (CheckBox)findViewById(R.id.uld_chkLTForceSynch);
        uld_btnLTSynchData = (Button)findViewById(R.id.uld_btnLTSynchData);
        uld_txtLTConTot = (TextView)findViewById(R.id.uld_txtLTConTot);
        uld_txtLTConSynch = (TextView)findViewById(R.id.uld_txtLTConSynch);
        uld_txtLTConUnSynch = (TextView)findViewById(R.id.uld_txtLTConUnSynch);
        uld_txtLTConErr = (TextView)findViewById(R.id.uld_txtLTConErr);
        uld_chkLTConForceSynch = (CheckBox)findViewById(R.id.uld_chkLTConForceSynch);
        uld_btnLTConSynchData = (Button)findViewById(R.id.uld_btnLTConSynchData);

        uld_txtHTConTot = (TextView)findViewById(R.id.uld_txtHTConTot);
        uld_txtHTConSynch = (TextView)findViewById(R.id.uld_txtHTConSynch);
        uld_txtHTConUnSynch = (TextView)findViewById(R.id.uld_txtHTConUnSynch);
        uld_txtHTConErr = (TextView)findViewById(R.id.uld_txtHTConErr);
        uld_chkHTConForceSynch = (CheckBox)findViewById(R.id.uld_chkHTConForceSynch);
        uld_btnHTConSynchData = (Button)findViewById(R.id.uld_btnHTConSynchData);

        navigation = (BottomNavigationView)findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.getMenu().getItem(0).setChecked(true);
        // getStringExtra returns null when the launching intent lacks the key, and such a null
        // would then be passed into every query and JSON record.
        feederId = getIntent().getStringExtra("feederId");
        username = getIntent().getStringExtra("username");
        dbObj = DBHelper.getInstance(this);
        pDialog = new ProgressDialog(this);
        // The dialog is non-cancelable, so the back key cannot dismiss it while a chain of
        // requests is still running; only hideDialog closes it.
        pDialog.setCancelable(false);

        queueHTLoc = new LinkedList<>();
        queueHTUgRp = new LinkedList<>();
        queueLTLoc = new LinkedList<>();
        queueLTCons = new LinkedList<>();
        queueHTCons = new LinkedList<>();
    }

    /**
     * Shows exactly one of the four panels for the selected menu item and returns true so the item
     * is displayed as selected. Any other id returns false and leaves visibility unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.uld_mnu_consht:
                    uld_layHTLine.setVisibility(View.GONE);
                    uld_layLTLine.setVisibility(View.GONE);
                    uld_layConsumerLt.setVisibility(View.GONE);
                    uld_layConsumerHt.setVisibility(View.VISIBLE);
                    return true;
                case R.id.uld_mnu_conslt:
                    uld_layHTLine.setVisibility(View.GONE);
                    uld_layLTLine.setVisibility(View.GONE);
                    uld_layConsumerLt.setVisibility(View.VISIBLE);
                    uld_layConsumerHt.setVisibility(View.GONE);
                    return true;
                case R.id.uld_mnu_htLine:
                    uld_layHTLine.setVisibility(View.VISIBLE);
                    uld_layLTLine.setVisibility(View.GONE);
                    uld_layConsumerLt.setVisibility(View.GONE);
                    uld_layConsumerHt.setVisibility(View.GONE);
                    return true;
                case R.id.uld_mnu_ltLine:

                    uld_layHTLine.setVisibility(View.GONE);
                    uld_layLTLine.setVisibility(View.VISIBLE);
                    uld_layConsumerLt.setVisibility(View.GONE);
                    uld_layConsumerHt.setVisibility(View.GONE);
                    return true;
            }
            return false;
        }

    };

    /**
     * Walks one LT circuit depth-first. If locStr is in the circuit's location map, it queues that
     * location and the LT consumers attached to it. It then recurses into the branch keys built by
     * getNextVal with 't' and 'a' to 'f', and finally into the next sibling via 's'. Keys missing
     * from the map end that path. A circuit keyed "1", "1|1" and "2" is visited as 1, 1|1, 2.
     */
    void addQueueLTLoc(String locStr,HashMap<String,HashMap<String,String>> locationListLT,String feederID,String xmrnostr,String circuitno){
        if(locationListLT.containsKey(locStr)){
            JSONObject dbData = null;
            try {
                dbData = dbObj.getDBObjectLT(locStr,feederID,xmrnostr,circuitno);
                // Each uploaded record carries the current username alongside the stored fields.
                dbData.put("username",username);
                // A non-empty serverid in the circuit map marks a row the server already knows; it
                // is tagged 1 and counted as synced.
                if(locationListLT.get(locStr).get("serverid")!=null && !locationListLT.get(locStr).get("serverid").equals("")){
                    synchCountLT++;
                    queueLTLoc.add("1:"+dbData.toString());
                }else {
                    unsynchCountLT++;
                    queueLTLoc.add("0:"+dbData.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Consumers are looked up by feeder, transformer, circuit and this LT location; each
            // map key is then passed back to build that consumer's JSON.
            HashMap<String,HashMap<String,String>> hash_list_ltcons = dbObj.loadLTConsumer(feederId,xmrnostr,circuitno,locStr);
            if(hash_list_ltcons.size()>0){
                for(HashMap.Entry<String,HashMap<String,String>> entry:hash_list_ltcons.entrySet()){
                    JSONObject dbDataLTC = null;
                    try {
                        dbDataLTC = dbObj.getDBObjectLTCons(entry.getKey(),feederId,xmrnostr,circuitno,locStr);
                        dbDataLTC.put("username",username);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSON errors for LT consumers are appended to the LT consumer error box,
                        // separated by a dashed line.
                        uld_txtLTConErr.append(e.toString()+"\n" + "---------------"+"\n");
                    }
                    if(entry.getValue().get("serverid")!=null && !entry.getValue().get("serverid").equals("")){
                        synchCountLTCon++;
                        queueLTCons.add("1:"+dbDataLTC.toString());
                    }else{
                        unsynchCountLTCon++;
                        queueLTCons.add("0:"+dbDataLTC.toString());
                    }
                }
            }
        }
        // Child branches are probed before the sibling ('s'), so the queue is in depth-first
        // pre-order: a location, its whole subtree, then the next location on the same run.
        if(locationListLT.containsKey(getNextVal(locStr,'t'))){
            addQueueLTLoc(getNextVal(locStr,'t'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'a'))){
            addQueueLTLoc(getNextVal(locStr,'a'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'b'))){
            addQueueLTLoc(getNextVal(locStr,'b'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'c'))){
            addQueueLTLoc(getNextVal(locStr,'c'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'d'))){
            addQueueLTLoc(getNextVal(locStr,'d'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'e'))){
            addQueueLTLoc(getNextVal(locStr,'e'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'f'))){
            addQueueLTLoc(getNextVal(locStr,'f'),locationListLT,feederID,xmrnostr,circuitno);
        }
        if(locationListLT.containsKey(getNextVal(locStr,'s'))){
            addQueueLTLoc(getNextVal(locStr,'s'),locationListLT,feederID,xmrnostr,circuitno);
        }
    }

    /**
     * Queues the route points recorded for one HT location in one direction. It reads indexes 1,
     * 2, 3 and so on, stopping at the first index missing from the map; with keys {1, 2, 4}, only
     * 1 and 2 are queued. Each point's JSON is rebuilt from the database by feeder, location,
     * direction and index.
     */
    void addQueueHTUgRp(HashMap<Integer,HashMap<String,String>> hash_list_htugrp,String htLocStr,String direction){
        for(int indx=1;hash_list_htugrp.containsKey(indx);indx++){
            JSONObject dbData = null;
            try {
                dbData = dbObj.getDBObjectHTUgRp(feederId,htLocStr,direction,indx);
                dbData.put("username",username);
                if(hash_list_htugrp.get(indx).get("serverid")!=null && !hash_list_htugrp.get(indx).get("serverid").equals("")){
                    synchCountHTRp++;
                    queueHTUgRp.add("1:"+dbData.toString());
                }else {
                    unsynchCountHTRp++;
                    queueHTUgRp.add("0:"+dbData.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure is reported in the HT error box, and that point is left out of
                // both the queue and the counts, because the exception fires before the add.
                uld_txtHTErr.append(e.toString()+"\n" + "---------------"+"\n");
            }
        }
    }

    /**
     * Walks the feeder's HT network depth-first from locStr, using the same branch and sibling
     * keys as addQueueLTLoc. For each visited location it queues the location record first. After
     * the recursive calls return, it gathers that location's route points and then, depending on
     * loctype, either the LT network under a transformer or the HT consumers at a CTPT.
     */
    void addQueueHTLoc(String locStr,HashMap<String,HashMap<String,String>> locationList){
        if(locationList.containsKey(locStr)){
            JSONObject dbData = null;
            try {
                dbData = dbObj.getDBObjectHT(locStr,feederId);
                dbData.put("username",username);
                if(locationList.get(locStr).get("serverid")!=null && !locationList.get(locStr).get("serverid").equals("")){
                    // HT location entries are tallied in the route-point counters. The HT figures
                    // in showCountALL sum the location and route-point counters, so both kinds of
                    // record appear in one total.
                    synchCountHTRp++;
                    queueHTLoc.add("1:"+dbData.toString());
                }else {
                    unsynchCountHTRp++;
                    queueHTLoc.add("0:"+dbData.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Recursion into branches and siblings happens before this location's route points, LT
        // network and consumers are gathered. As a result, those secondary queues receive the
        // entries of later locations first, while queueHTLoc itself stays in pre-order.
        if(locationList.containsKey(getNextVal(locStr,'t'))){
            addQueueHTLoc(getNextVal(locStr,'t'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'a'))){
            addQueueHTLoc(getNextVal(locStr,'a'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'b'))){
            addQueueHTLoc(getNextVal(locStr,'b'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'c'))){
            addQueueHTLoc(getNextVal(locStr,'c'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'d'))){
            addQueueHTLoc(getNextVal(locStr,'d'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'e'))){
            addQueueHTLoc(getNextVal(locStr,'e'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'f'))){
            addQueueHTLoc(getNextVal(locStr,'f'),locationList);
        }
        if(locationList.containsKey(getNextVal(locStr,'s'))){
            addQueueHTLoc(getNextVal(locStr,'s'),locationList);
        }
        // Route points are fetched for each of the eight direction letters s, t and a to f; a
        // direction with no points adds nothing.
        for(int i=0;i<"stabcdef".length();i++) {
            HashMap<Integer, HashMap<String, String>> hash_list_htugrp = dbObj.getAllRPointHTUG(feederId, locStr, "" + "stabcdef".charAt(i));
            if (hash_list_htugrp.size() > 0) {
                addQueueHTUgRp(hash_list_htugrp, locStr, "" + "stabcdef".charAt(i));
            }
        }
        // locStr must be a key of locationList here and its row must carry loctype. A
        // "Transformer" or "RMU with TC" location owns LT circuits and LT consumers, and a "CTPT"
        // location owns HT consumers.
        if(locationList.get(locStr).get("loctype").equals("Transformer") || locationList.get(locStr).get("loctype").equals("RMU with TC")){
            // Circuits 1 to 10 of each transformer are walked, each starting from LT location "1".
            // A circuit with no locations is skipped.
            for(int cir=1;cir<=10;cir++){
                // The transformer's HT location string serves as the transformer number in all LT
                // lookups and records below it.
                HashMap<String,HashMap<String,String>> hash_list_ltloc = dbObj.getAllGeoLocationLT(feederId,locStr,""+cir);
                if(hash_list_ltloc.size()>0){
                    addQueueLTLoc("1",hash_list_ltloc,feederId,locStr,""+cir);
                }
            }
            // This loads consumers attached to the transformer without an LT location. Their JSON
            // is built with null circuit and LT location, and the LT consumer upload later picks
            // its local update by whether the reply carries circuitno and ltlocnostr.
            HashMap<String,HashMap<String,String>> hash_list_ltcons = dbObj.loadLTConsumer(feederId,locStr);
            if(hash_list_ltcons.size()>0){
                for(HashMap.Entry<String,HashMap<String,String>> entry:hash_list_ltcons.entrySet()){
                    JSONObject dbData = null;
                    try {
                        dbData = dbObj.getDBObjectLTCons(entry.getKey(),feederId,locStr,null,null);
                        dbData.put("username",username);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uld_txtLTConErr.append(e.toString()+"\n" + "---------------"+"\n");
                    }
                    if(entry.getValue().get("serverid")!=null && !entry.getValue().get("serverid").equals("")){
                        synchCountLTCon++;
                        queueLTCons.add("1:"+dbData.toString());
                    }else{
                        unsynchCountLTCon++;
                        queueLTCons.add("0:"+dbData.toString());
                    }
                }
            }
        }
        if(locationList.get(locStr).get("loctype").equals("CTPT")){
            // HT consumers are looked up by feeder and CTPT location string and are tagged 1 or 0
            // in the same way as the other records.
            HashMap<String,HashMap<String,String>> hash_list_htcons = dbObj.loadHTConsumer(feederId,locStr);
            if(hash_list_htcons.size()>0){
                for(HashMap.Entry<String,HashMap<String,String>> entry:hash_list_htcons.entrySet()){
                    JSONObject dbDataHTC = null;
                    try {
                        dbDataHTC = dbObj.getDBObjectHTCons(entry.getKey(),feederId,locStr);
                        dbDataHTC.put("username",username);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uld_txtHTConErr.append(e.toString()+"\n" + "---------------"+"\n");
                    }
                    if(entry.getValue().get("serverid")!=null && !entry.getValue().get("serverid").equals("")){
                        synchCountHTCon++;
                        queueHTCons.add("1:"+dbDataHTC.toString());
                    }else{
                        unsynchCountHTCon++;
                        queueHTCons.add("0:"+dbDataHTC.toString());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every queue and counter from the database and refreshes the figures on all four
     * panels. It runs at start-up and at the end of every upload chain, so records that gained a
     * server id during an upload move from the unsynced column to the synced one.
     */
    void showCountALL(){
        synchCountHT=0;
        unsynchCountHT=0;
        synchCountHTRp=0;
        unsynchCountHTRp=0;
        synchCountLT=0;
        unsynchCountLT=0;
        synchCountLTCon=0;
        unsynchCountLTCon=0;
        synchCountHTCon=0;
        unsynchCountHTCon=0;
        // Queues are cleared before refilling; without this step, repeated calls would queue every
        // record again and inflate the counts.
        queueHTLoc.clear();
        queueHTUgRp.clear();
        queueLTCons.clear();
        queueLTLoc.clear();
        queueHTCons.clear();
        HashMap<String,HashMap<String,String>> locationList = dbObj.getAllGeoLocationHT(feederId);
        // With no HT locations the method returns right after clearing, so the text views keep
        // whatever figures they showed before.
        if(locationList.size()<1){
            return;
        }

        // Everything is reached from HT location "1". Records not reachable from it through branch
        // and sibling keys are neither counted nor uploaded.
        addQueueHTLoc("1",locationList);
        // The HT figures combine HT location and route-point records; the LT, LT consumer and HT
        // consumer panels each show only their own counters.
        uld_txtHTTot.setText(""+(unsynchCountHT+synchCountHT+unsynchCountHTRp+synchCountHTRp));
        uld_txtHTSynch.setText(""+(synchCountHT+synchCountHTRp));
        uld_txtHTUnSynch.setText(""+(unsynchCountHT+unsynchCountHTRp));
        uld_txtLTTot.setText(""+(unsynchCountLT+synchCountLT));
        uld_txtLTSynch.setText(""+(synchCountLT));
        uld_txtLTUnSynch.setText(""+(unsynchCountLT));
        uld_txtLTConTot.setText(""+(unsynchCountLTCon+synchCountLTCon));
        uld_txtLTConSynch.setText(""+(synchCountLTCon));
        uld_txtLTConUnSynch.setText(""+(unsynchCountLTCon));
        uld_txtHTConTot.setText(""+(unsynchCountHTCon+synchCountHTCon));
        uld_txtHTConSynch.setText(""+(synchCountHTCon));
        uld_txtHTConUnSynch.setText(""+(unsynchCountHTCon));
    }

    private void saveLocationToServerHT(){
        // Takes the next HT location entry and either skips it or sends it and then continues from
        // the Volley callback. This means at most one request of this chain is outstanding at a
        // time.
        String json = queueHTLoc.poll();
        // Once the HT location queue is empty, the same button continues with the HT route-point
        // queue. HTLocforce therefore governs both, and the route-point upload closes the dialog.
        if(json==null){
            saveLocationToServerHTUgRp();
            return;
        }
        // When not forced, entries tagged 1 are discarded through a direct recursive call, so a
        // run of synced records is passed over synchronously before the next request.
        if(!HTLocforce && json.charAt(0)=='1'){
            saveLocationToServerHT();
            return;
        }
        // The pending figure is read after poll, so it excludes the record being sent but includes
        // synced entries that may later be skipped. With 3 HT locations and 2 route points left,
        // it shows 5.
        pDialog.setMessage("Uploading.. (Pending Record "+(queueHTLoc.size()+queueHTUgRp.size())+")");
        // Strips the two-character "0:" or "1:" prefix, leaving only the JSON text.
        json=json.substring(2);
        // The record travels as the single data query parameter of a GET request to the serverAPI
        // string resource followed by the endpoint name.
        String url = getApplication().getString(R.string.serverAPI) + "easysurvey_saveHTLocation?data=";
        if(json.trim()=="") return;
        // URLEncoder escapes braces, quotes and spaces so the JSON fits in the query string. UTF-8
        // is a charset every Java platform must support, so the exception is not expected.
        try {
            url += URLEncoder.encode(json,"utf-8");
        }catch (UnsupportedEncodingException e) { }
        Log.i("finalUrl",url);
        Log.i("finalData",json);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply with error set to false carries the server's locationID. It
                            // is written back against feeder and location string, so the row is
                            // tagged 1 on the next rebuild.
                            JSONObject obj = new JSONObject(response);
                            if(obj.has("error") && !obj.getBoolean("error")){
                                dbObj.updateGeoLocationHT(obj.getString("feederID"),obj.getString("locationNoStr"),obj.getString("locationID"));
                            }else if(obj.has("msg") && obj.getString("msg").equals("Duplicate Record Found") && obj.getString("locationNoStr").trim()!="" && obj.getString("feederID").trim()!=""){
                                // For a duplicate, the local and server coordinates are both
                                // formatted to 11 decimal places and compared; only a match adopts
                                // the server's locationID. For example, a local 23.1 and a server
                                // "23.10000000000" both become 23.10000000000 and match.
                                HashMap<String,String> hashmap = dbObj.getGeoLocationHT(obj.getString("locationNoStr"),obj.getString("feederID"));
                                if(String.format("%.11f",Double.parseDouble(hashmap.get("latitude"))).equals(String.format("%.11f",Double.parseDouble(obj.getString("lat")))) && String.format("%.11f",Double.parseDouble(hashmap.get("longitude"))).equals(String.format("%.11f",Double.parseDouble(obj.getString("lng"))))){
                                    dbObj.updateGeoLocationHT(obj.getString("feederID"),obj.getString("locationNoStr"),obj.getString("locationID"));
                                }
                            }
                            else{
                                // Any other reply is logged with feeder and location number, and
                                // the local row stays without a server id.
                                uld_txtHTErr.append("FeederID : "+obj.getString("feederID")+"\nLocation No : "+obj.getString("locationNoStr")+"\n"+obj.getString("msg")+"\n" + "------------------------------------------"+"\n");
                            }
                        }catch (JSONException e){
                            // A reply that is not JSON, or that lacks a key read above, is
                            // appended verbatim.
                            uld_txtHTErr.append(response + "\n" + "------------------------------------------"+"\n");
                        }
                        // The next record is requested only after this reply is handled, which
                        // keeps the HT uploads strictly sequential.
                        saveLocationToServerHT();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are logged and the chain moves on, so one
                        // failing record does not stop the rest.
                        uld_txtHTErr.append(error.getMessage() + "\n" + "------------------------------------------"+"\n");
                        saveLocationToServerHT();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // The request goes on the Volley queue held by VolleySingleton; Volley delivers its
        // callbacks on the main thread, where the text views are updated.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * This is the second half of the HT chain. It uploads route points under the same HTLocforce
     * flag. On an empty queue it rebuilds the counts and closes the dialog, which ends the HT run.
     */
    private void saveLocationToServerHTUgRp(){
        String json = queueHTUgRp.poll();
        if(json==null){
            showCountALL();
            hideDialog();
            return;
        }
        if(!HTLocforce && json.charAt(0)=='1'){
            saveLocationToServerHTUgRp();
            return;
        }
        // The figure still adds queueHTLoc, which is empty by this point, so it equals the number
        // of route points left.
        pDialog.setMessage("Uploading.. (Pending Record "+(queueHTLoc.size()+queueHTUgRp.size())+")");
        json=json.substring(2);
        String url = getApplication().getString(R.string.serverAPI) + "easysurvey_saveHTUgRpoint?data=";
        try {
            url += URLEncoder.encode(json,"utf-8");
        }catch (UnsupportedEncodingException e) { }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if(obj.has("error") && !obj.getBoolean("error")){
                                // On success, the returned serverID is stored against feeder, HT
                                // location, direction and index, the same key used to build the
                                // entry.
                                dbObj.updateRPointHTUGSerID(obj.getString("feederID"),obj.getString("htlocnostr"),obj.getString("direction"),obj.getInt("indx"),obj.getString("serverID"));
                            }else if(obj.has("msg") && obj.getString("msg").equals("Duplicate Record Found") && obj.getLong("serverID")>0){
                                // A duplicate is accepted whenever the server reports a positive
                                // serverID; unlike HT locations, no coordinate check is made.
                                dbObj.updateRPointHTUGSerID(obj.getString("feederID"), obj.getString("htlocnostr"), obj.getString("direction"), obj.getInt("indx"), obj.getString("serverID"));
                            }else{
                                uld_txtHTErr.append(obj.getString("msg")+"\n----------------------------------------\n");
                            }
                        }catch (JSONException e){
                            uld_txtHTErr.append(e+"\n----------------------------------------\n");
                        }
                        // Each reply, whatever its content, leads to the next route point, so the
                        // chain always reaches the empty-queue step.
                        saveLocationToServerHTUgRp();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uld_txtHTErr.append(error.getMessage()+ "\n" + "------------------------------------------"+"\n");
                        saveLocationToServerHTUgRp();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void saveLocationToServerLT(){
        // Uploads LT locations one per request, skipping synced entries unless forced. An empty
        // queue ends the run with a recount and closes the dialog.
        String json = queueLTLoc.poll();
        if(json==null){
            showCountALL();
            hideDialog();
            return;
        }
        if(!LTLocforce && json.charAt(0)=='1'){
            saveLocationToServerLT();
            return;
        }
        // The pending count covers only LT locations, read after the current entry was polled.
        pDialog.setMessage("Uploading.. (Pending Record "+queueLTLoc.size()+")");
        json=json.substring(2);
        String url = getApplication().getString(R.string.serverAPI) + "easysurvey_saveLTLocation?data=";
        try {
            url += URLEncoder.encode(json,"utf-8");
        }catch (UnsupportedEncodingException e) { }
        Log.i("sendData",json);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ReceiveData",response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Success also requires a positive locationID; a reply with error
                            // false but a zero id falls through to the duplicate and error
                            // branches.
                            if(obj.has("error") && !obj.getBoolean("error") && obj.getLong("locationID")>0){
                                dbObj.updateGeoLocationLT(obj.getString("feederID"),obj.getString("xmrnostr"),obj.getString("circuitno"),obj.getString("locationNoStr"),obj.getString("locationID"));
                            }else if(obj.has("msg") && obj.getString("msg").equals("Duplicate Record Found")){
                                // Duplicates go through the same 11-decimal coordinate match as HT
                                // locations, with the lookup also keyed by transformer and circuit
                                // number.
                                HashMap<String,String> hashmap = dbObj.getGeoLocationLT(obj.getString("locationNoStr"),obj.getString("feederID"),obj.getString("xmrnostr"),obj.getString("circuitno"));
                                if(String.format("%.11f",Double.parseDouble(hashmap.get("latitude"))).equals(String.format("%.11f",Double.parseDouble(obj.getString("lat")))) && String.format("%.11f",Double.parseDouble(hashmap.get("longitude"))).equals(String.format("%.11f",Double.parseDouble(obj.getString("lng"))))) {
                                    dbObj.updateGeoLocationLT(obj.getString("feederID"), obj.getString("xmrnostr"), obj.getString("circuitno"), obj.getString("locationNoStr"), obj.getString("locationID"));
                                }
                            }else{
                                // The log names feeder, transformer, circuit and location so the
                                // failing record can be found locally.
                                uld_txtLTErr.append("FeederID : "+obj.getString("feederID")+" - Transformer No : "+obj.getString("xmrnostr")+" - Cir No : "+obj.getString("circuitno")+"\nLocation No : "+obj.getString("locationNoStr")+"\n"+obj.getString("msg")+"\n" + "------------------------------------------"+"\n");
                            }
                        }catch (JSONException e){
                            // Parse and missing-key errors record only the exception text, not the
                            // reply itself.
                            uld_txtLTErr.append(e.toString()+"\n");
                        }
                        saveLocationToServerLT();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uld_txtLTErr.append(error.toString()+"\n");
                        saveLocationToServerLT();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void saveLocationToServerLTCon(){
        // Uploads LT consumers one per request. This queue holds both circuit-level consumers and
        // consumers attached directly to a transformer.
        String json = queueLTCons.poll();
        if(json==null){
            showCountALL();
            hideDialog();
            return;
        }
        if(!LTConforce && json.charAt(0)=='1'){
            saveLocationToServerLTCon();
            return;
        }
        pDialog.setMessage("Uploading.. (Pending Record "+queueLTCons.size()+")");
        json=json.substring(2);
        String url = getApplication().getString(R.string.serverAPI) + "easysurvey_saveLTConsumer?data=";
        try {
            url += URLEncoder.encode(json,"utf-8");
        }catch (UnsupportedEncodingException e) { }
        Log.i("sendJsConLT",json);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("getJsConLT",response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Replies are matched by con_num, feederid and xmrnostr. When both
                            // circuitno and ltlocnostr are present, the circuit-level update is
                            // used; otherwise the transformer-level update is used.
                            if(obj.has("error") && !obj.getBoolean("error") && obj.getLong("locationID")>0){
                                if(obj.has("circuitno") && obj.has("ltlocnostr")){
                                    dbObj.updateLTConsumerSerID(obj.getString("con_num"),obj.getString("feederid"),obj.getString("xmrnostr"),obj.getString("circuitno"),obj.getString("ltlocnostr"),obj.getString("locationID"));
                                }else {
                                    dbObj.updateLTConsumerSerID(obj.getString("con_num"), obj.getString("feederid"), obj.getString("xmrnostr"), obj.getString("locationID"));
                                }
                            }else if(obj.has("msg") && obj.getString("msg").equals("Duplicate Record Found") && obj.getLong("locationID")>0){
                                // A duplicate with a positive locationID is stored in the same
                                // way, so the consumer counts as synced on the next rebuild.
                                if(obj.has("circuitno") && obj.has("ltlocnostr") && obj.has("locationID") && obj.getInt("locationID")>0){
                                    dbObj.updateLTConsumerSerID(obj.getString("con_num"),obj.getString("feederid"),obj.getString("xmrnostr"),obj.getString("circuitno"),obj.getString("ltlocnostr"),obj.getString("locationID"));
                                }else {
                                    dbObj.updateLTConsumerSerID(obj.getString("con_num"), obj.getString("feederid"), obj.getString("xmrnostr"), obj.getString("locationID"));
                                }
                            }else{
                                // Failures are logged with feeder and transformer only, because a
                                // consumer reply is not assumed to carry circuit or LT location.
                                uld_txtLTConErr.append("FeederID : "+obj.getString("feederid")+" - Transformer No : "+obj.getString("xmrnostr")+ "\n"+obj.getString("msg")+"\n" + "------------------------------------------"+"\n");
                            }
                        }catch (JSONException e){
                            uld_txtLTConErr.append(e.toString()+"\n----------------------------------------\n");
                        }
                        saveLocationToServerLTCon();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uld_txtLTConErr.append(error.toString()+"\n------------------------------------\n");
                        saveLocationToServerLTCon();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void saveLocationToServerHTCon(){
        // Uploads HT consumers one per request. The record keys are consumer number, feeder and
        // CTPT location string, matching the lookup in addQueueHTLoc.
        final String json = queueHTCons.poll();
        if(json==null){
            showCountALL();
            hideDialog();
            return;
        }
        if(!HTConforce && json.charAt(0)=='1'){
            saveLocationToServerHTCon();
            return;
        }
        pDialog.setMessage("Uploading.. (Pending Record "+queueHTCons.size()+")");
        // finalUrlJson holds the JSON without its tag and is the text that is encoded and sent.
        String finalUrlJson = json.substring(2);
        String url = getApplication().getString(R.string.serverAPI) + "easysurvey_saveHTConsumer?data=";
        try {
            url += URLEncoder.encode(finalUrlJson,"utf-8");
        }catch (UnsupportedEncodingException e) { }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if(obj.has("error") && !obj.getBoolean("error")){
                                // On success, the server locationID is stored as the consumer's
                                // server id.
                                dbObj.updateHTConsumerSerID(obj.getString("con_num"),obj.getString("feederid"),obj.getString("htlocstr"),obj.getString("locationID"));
                            }else if(obj.has("msg") && obj.getString("msg").equals("Duplicate Record Found") && obj.getLong("locationID")>0){
                                // A duplicate with a positive locationID is stored as if the
                                // record had been saved, so it is not sent again unless forced.
                                dbObj.updateHTConsumerSerID(obj.getString("con_num"),obj.getString("feederid"),obj.getString("htlocstr"),obj.getString("locationID"));
                            }else{
                                uld_txtHTConErr.append("FeederID : "+obj.getString("feederid")+" - CTPT No : "+obj.getString("htlocstr")+ "\n"+obj.getString("msg")+"\n" + "------------------------------------------"+"\n");
                            }
                        }catch (JSONException e){
                            // Unparseable replies are shown verbatim in the HT consumer error box.
                            uld_txtHTConErr.append(response+"\n----------------------------------------\n");
                        }
                        saveLocationToServerHTCon();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uld_txtHTConErr.append(error.toString()+"\n------------------------------------\n");
                        saveLocationToServerHTCon();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sets the message and shows the dialog only if it is not already visible. A second call while
     * it is showing changes nothing, and a null message keeps the previous text.
     */
    private void showDialog(String msg) {
        if (!pDialog.isShowing()){
            if(msg!=null) {
                pDialog.setMessage(msg);
            }
            pDialog.show();
        }
    }

    private void hideDialog() {
        // Resets the message before dismissing, so a later show without a message does not display
        // stale progress text.
        if (pDialog.isShowing()){
            pDialog.setMessage("Please wait...");
            pDialog.dismiss();
        }
    }

    // -------------- For New Location -------------------
    public String getNextVal(String num,char direction){
        // Builds the neighbouring location key used by the tree walks. Keys are '|'-separated
        // numeric segments. 't' appends "|1" and 'a' to 'f' append "|1A" to "|1F" to open a
        // branch, while 's' increments the last segment and keeps any trailing A to F letter. For
        // example, "3|2A" with 's' gives "3|3A", "3|2" gives "3|3", "5" gives "6", and "5" with
        // 'c' gives "5|1C".
        if (direction == 's') {
            if(num.contains("|")){
                int no = num.lastIndexOf('|')+1;
                String lastPrt = num.substring(no);
                // Only the final character is checked for a branch letter. It is removed before
                // parsing, and any other non-digit in the last segment makes parseInt throw
                // NumberFormatException.
                if("ABCDEF".contains(""+lastPrt.charAt(lastPrt.length()-1))) {
                    return num.substring(0,no)+(Integer.parseInt(lastPrt.replace(""+lastPrt.charAt(lastPrt.length()-1),""))+1)+lastPrt.charAt(lastPrt.length()-1);
                }
                return num.substring(0,no)+(Integer.parseInt(lastPrt)+1);
            }
            // A key without '|' is a plain number on the main run and is simply incremented.
            return ""+(Integer.parseInt(num)+1);
        }
        else if (direction == 't')
            return num + "|1";
        else if (direction == 'a')
            return num + "|1A";
        else if (direction == 'b')
            return num + "|1B";
        else if (direction == 'c')
            return num + "|1C";
        else if (direction == 'd')
            return num + "|1D";
        else if (direction == 'e')
            return num + "|1E";
        else if (direction == 'f')
            return num + "|1F";
        // Any other direction yields an empty string, which callers would only probe as a map key.
        return "";
    }
}
