/*
 * Runs a map screen for surveying an HT feeder. The map's centre marks where the next HT pole, UG
 * route point or HT consumer is placed, and each new item is linked to the currently selected one.
 * Once the map is ready, saved data is loaded from DBHelper in this order: the pole tree starting
 * at location number "1", the route points on each side of every pole, then the consumers of every
 * pole. Marker clicks, search and the save and delete buttons change selectedLoc, selectedRP and
 * selectedCons. drawTmpLine then measures a dashed line from the selected item to the map centre,
 * and the add buttons check that distance. Forms are built by SurveyFieldsSingleton and read back
 * as JSON, and flagLocationUpdate lets GPS fixes move the map only while no form is open.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Map screen for surveying HT line locations, UG route points and HT consumers.
 */
public class HTSurveyActivity extends AppCompatActivity   implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener,
        LocationListener,
        android.widget.AdapterView.OnItemSelectedListener {
    /**
     * The panels switch between each other: opening the add, edit or consumer form hides
     * hts_layCtrl, and btnCancleOpt_click restores it.
     */
    private LinearLayout hts_layOpt;
    private LinearLayout hts_layCtrl;
    private LinearLayout hts_layOptBody;
    private LinearLayout hts_layCons;
    private LinearLayout hts_laySearch;
    private Button		 hts_btnSave;
    private Button       hts_btnUpdate;
    private TextView     hts_txtLenTmpLine;
    private Spinner      hts_spnLocType;
    private Spinner      hts_spnSearchItm;
    private TextView     hts_txtMode;
    private EditText     hts_edtConsNo;
    private EditText     hts_edtSearchVal;

    /**
     * The current selection. selectedRP takes priority over selectedLoc when the temporary line is
     * drawn and when edits or deletes are applied.
     */
    GeoLocationCONSHT selectedCons=null;
    GeoLocationRPointHTUG selectedRP=null;

    /**
     * The dashed line from the selected item to the map centre. drawTmpLine replaces it on each
     * call so that only one is shown.
     */
    Polyline tmpDistLine =null;
    /**
     * When true, each GPS fix moves the camera to the device. It is cleared while an add form is
     * open so the map centre, which is where the item will be placed, stays put.
     */
    Boolean flagLocationUpdate=true;
    private GoogleMap mMap;

    //Location Manager
    private LocationManager locationManager;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates (3000 ms) and the
     * minimum movement (0.7 m).
     */
    private static final long MIN_TIME = 3000;
    private static final float MIN_DISTANCE = (float) .7;

    private String feederId;
    private String username;
    private String office;
    private String design;

    GeoLocationHT selectedLoc=null;

    /**
     * Map each marker back to its survey object for clicks, searches and deletes. The maps are
     * handed to the object constructors, and this class only reads entries from them and removes
     * them.
     */
    private HashMap<Marker, GeoLocationHT> mHashMap = new HashMap<Marker, GeoLocationHT>();
    private HashMap<Marker, GeoLocationCONSHT> mHashMapCons = new HashMap<Marker, GeoLocationCONSHT>();
    private HashMap<Marker, GeoLocationRPointHTUG> mHashMapRP = new HashMap<Marker, GeoLocationRPointHTUG>();

    /**
     * Markers of newly added poles, with the newest at index 0. Nothing here reads them.
     */
    ArrayList<Marker> history=new ArrayList<Marker>();

    //*****************************Common *********************************//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htsurvey);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback arrives later on the main thread, so initControl has already set
        // locationManager and the intent extras by the time onMapReady runs.
        mapFragment.getMapAsync(this);

        initControl();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);

        // The blue my-location layer is enabled only when both location permissions have already
        // been granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);
        }

        // Camera moves redraw the temporary line, and marker clicks change the selection, which is
        // why these listeners are attached before the saved markers are drawn.
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveListener(this);

        //Load GPS LOCATION
        try {
            // If GPS updates cannot be requested, for example because permission is missing, the
            // exception is only shown as a toast and the map still loads.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE,this);
        }catch (Exception ex){Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();}
        //Load DB Poles HT
        loadDBLocationHT();
        // This has to run after loadDBLocationHT, because it looks up consumers for each pole
        // already held in mHashMap.
        loadDBLocationHTCons();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates registered in onMapReady so that no more callbacks reach this
        // destroyed activity.
        locationManager.removeUpdates(this);
    }

    /**
     * Selects the clicked item, deactivating the previous one. Route point markers are recognised
     * by the title "htUgRp" and consumers by "HT Consumer"; any other marker is treated as an HT
     * pole. Returning true consumes the click, so the map's default info window and camera move do
     * not happen.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.getTitle().equals("htUgRp")) {
            if(selectedRP!=null)
            {
                selectedRP.setDeactive();
            }
            selectedRP=mHashMapRP.get(marker);
            selectedRP.setActive();

            if(selectedLoc!=null)
            {
                selectedLoc.setDeactive();
                selectedLoc=null;
            }
            if(selectedCons!=null)
            {
                selectedCons=null;
            }
            drawTmpLine();
        } else if(marker.getTitle().equals("HT Consumer")) {
            if(selectedLoc!=null)
            {
                selectedLoc.setDeactive();
            }
            if(selectedRP!=null)
            {
                selectedRP.setDeactive();
                selectedRP=null;
            }
            selectedCons=mHashMapCons.get(marker);

            if(selectedCons.getHtLocation()!=null) {
                selectedLoc = selectedCons.getHtLocation();
                selectedLoc.setActive();
            }
            drawTmpLine();
            // Clicking a consumer also selects its pole, zooms to the consumer at level 20 and
            // opens its info dialog.
            CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(selectedCons.getCurPos().latitude, selectedCons.getCurPos().longitude), 20);
            mMap.animateCamera(cameraUpdate);
            infoConsumer();
        }else {
            if(selectedLoc!=null)
            {
                selectedLoc.setDeactive();
            }
            if(selectedRP!=null)
            {
                selectedRP.setDeactive();
                selectedRP=null;
            }

            if(selectedCons!=null)
            {
                selectedCons=null;
            }

            selectedLoc=mHashMap.get(marker);
            selectedLoc.setActive();
            drawTmpLine();
        }
        // Returning true keeps Google Maps from running its default marker-click behaviour.
        return true;
    }
    /**
     * Each pan or zoom moves the map centre, so the line and its distance label are recomputed
     * continuously.
     */
    @Override
    public void onCameraMove() {
        drawTmpLine();
    }

    /**
     * Follows the device at zoom 20 only while flagLocationUpdate is set. Otherwise GPS would move
     * the point the user is placing.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(flagLocationUpdate) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20);
            mMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //*****************************Custom *********************************//

    public void btnDrawLocation_click(View view){
        //Distance limit
        Double lenLmt=300d;
        // Reads the distance back from the label written by drawTmpLine, for example "80.00 Mtr"
        // becomes 80.0. A span of 300 m or more is refused outright.
        Double len=Double.parseDouble(hts_txtLenTmpLine.getText().toString().replace(" Mtr",""));

        if(len>=lenLmt){
            Toast.makeText(this, "Line Length More then 300 Meter Not Allowed..!", Toast.LENGTH_SHORT).show();
            return;
        }else{
            flagLocationUpdate=false;
            try {
                Double distance = Double.parseDouble(hts_txtLenTmpLine.getText().toString().replace(" Mtr", ""));
                // A span of 75 m or more, for example 80 m, asks for confirmation. The dialog does
                // not block, so the form below opens anyway, and "No" closes it again through
                // btnCancleOpt_click. "Yes" only dismisses the dialog.
                if (distance >= 75d) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
                    alertDialogBuilder.setMessage("Span Length is : " + distance + " Meter ! Continue ?");
                    alertDialogBuilder.setPositiveButton("Yes", null);
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flagLocationUpdate = true;
                            btnCancleOpt_click(getCurrentFocus());
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }catch(Exception ex){}
        }
        // Once any pole or route point exists, a new one needs a selected predecessor. Every
        // refusal restores flagLocationUpdate, which was cleared above.
        if(mHashMap.size()>0 && selectedLoc==null && selectedRP==null){
            Toast.makeText(HTSurveyActivity.this, "Please Select Previous Location First..!", Toast.LENGTH_SHORT).show();
            flagLocationUpdate=true;
            return;
        }else if(selectedLoc==null && mHashMapRP.size()>0 && selectedRP==null) {
            Toast.makeText(HTSurveyActivity.this, "Please Select Previous Location First..!", Toast.LENGTH_SHORT).show();
            flagLocationUpdate=true;
            return;
        }


        // A pole whose tap positions are used up cannot take another branch, and a route point
        // that already has a successor cannot be extended.
        if(selectedLoc!=null && !selectedLoc.isTapPossible()) {
            Toast.makeText(HTSurveyActivity.this, "No More Tap Line Possible", Toast.LENGTH_SHORT).show();
            flagLocationUpdate=true;
            return;
        }else if(selectedRP!=null) {
            if(selectedRP.getNextRP()!=null){
                Toast.makeText(HTSurveyActivity.this, "Not Possible", Toast.LENGTH_SHORT).show();
                flagLocationUpdate=true;
                return;
            }
        }

        // With no poles yet, only "Gentry" can be chosen, so a feeder always starts with a Gentry.
        // Later poles choose from the location_type_ht array.
        if(mHashMap.size()<1){
            List<String> lLocType = new ArrayList<String>();
            lLocType.add("--select--");
            lLocType.add("Gentry");
            hts_spnLocType.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, lLocType ));
        }else {
            hts_spnLocType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.location_type_ht)));
        }

        hts_txtMode.setText("Add New HT Location");
        hts_layCtrl.setVisibility(View.GONE);
        hts_layOpt.setVisibility(View.VISIBLE);
        hts_btnSave.setVisibility(View.VISIBLE);
        hts_spnLocType.setSelection(0);
        // The form body is cleared here; it is filled when a type is picked, through
        // onItemSelected.
        hts_layOptBody.removeAllViews();
    }
    /**
     * Route points can only be deleted from the end of their chain, and poles only when they are
     * end poles. Anything already holding a server id cannot be deleted. After a delete, the
     * selection moves back to the predecessor.
     */
    public void btnDeleteLocation_click(View view){

        if(selectedRP!=null)
        {
            if(selectedRP.getNextRP()!=null){
                Toast.makeText(HTSurveyActivity.this, "Selected RoutePoint is not Last. Please delete next route point.", Toast.LENGTH_LONG).show();
                return;
            }
            if(selectedRP.getServerId()!=null && !selectedRP.getServerId().isEmpty()){
                Toast.makeText(HTSurveyActivity.this, "This Route Point can not be deleted, Due to saved on server.", Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
            alertDialogBuilder.setTitle("Confirm Delete Route Point : "+selectedRP.getHtLocation().getLocNoStr()+" ("+selectedRP.getIndx()+selectedRP.getDirection()+")");
            alertDialogBuilder.setMessage("Do you want to delete Route Point ?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The route point is kept in tmpRp because selectedRP is cleared or moved to
                    // the previous point before the marker is removed from mHashMapRP.
                    GeoLocationRPointHTUG tmpRp = selectedRP;

                    selectedRP.setDeactive();
                    selectedRP=null;
                    removeTmpLine();
                    //Set Prev Loc Active
                    if (tmpRp.getPrevRP() != null) {
                        tmpRp.getPrevRP().setActive();
                        selectedRP = tmpRp.getPrevRP();
                    } else {
                        if (tmpRp.getHtLocation()!= null) {
                            selectedLoc = tmpRp.getHtLocation();
                            selectedLoc.setActive();
                        }
                    }
                    //Delete Loc SQL
                    GeoLocationRPointHTUG delRp = mHashMapRP.remove(tmpRp.getObjMarker());
                    // Deletes the object's stored data; here removeLocation is called only once
                    // its marker has been removed from mHashMapRP.
                    delRp.removeLocation();
                    drawTmpLine();
                }
            });
            alertDialogBuilder.setNegativeButton("No", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            if(selectedLoc ==null)
            {
                Toast.makeText(HTSurveyActivity.this, "Please select any location.", Toast.LENGTH_LONG).show();
            }
            else{
                if(selectedLoc.getServerId()!=null && !selectedLoc.getServerId().isEmpty()){
                    Toast.makeText(HTSurveyActivity.this, "This location can not be deleted, Due to saved on server.", Toast.LENGTH_LONG).show();
                    return;
                }
                if(selectedLoc.isEndPole()){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
                    alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
                    alertDialogBuilder.setTitle("Confirm Delete : " + selectedLoc.getLocNoStr() + " (" + selectedLoc.getLocType() + ") ");
                    alertDialogBuilder.setMessage("Do you want to delete Location No : " + selectedLoc.getLocNoStr() + " (" + selectedLoc.getLocType() + ") ?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the pole has no predecessor, nothing stays selected, so the
                            // temporary line is removed instead of redrawn.
                            GeoLocationHT tmpLoc = selectedLoc;
                            if (selectedLoc.getPrevLoc() != null) {
                                selectedLoc = selectedLoc.getPrevLoc();
                                selectedLoc.setActive();
                                drawTmpLine();
                            } else {
                                selectedLoc = null;
                                removeTmpLine();
                            }

                            //Delete Loc SQL
                            GeoLocationHT delLoc = mHashMap.remove(tmpLoc.getObjMarker());
                            delLoc.removeLocation();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    Toast.makeText(HTSurveyActivity.this, "This is not end pole, Please delete next pole.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Creates the new item at the current map centre from the form values. If getAttribHTLine
     * returns null, nothing is created and the form stays open.
     */
    public void btnSaveOpt_click(View view){

        JSONObject json = SurveyFieldsSingleton.getInstance(this).getAttribHTLine(hts_layOptBody,hts_spnLocType.getSelectedItem().toString());
        if(json!=null) {
            LatLng tmpPos = new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
            if(hts_spnLocType.getSelectedItem().toString().equals("UG Route Point")) {


                // A route point belongs to the selected pole, or, when a route point is selected
                // instead, to that point's pole. The new point is chained after selectedRP, and a
                // null selectedRP makes it the first point.
                GeoLocationHT tmpHTLoc=selectedLoc;

                if(tmpHTLoc==null)
                    tmpHTLoc=selectedRP.getHtLocation();

                if(selectedRP!=null) {
                    selectedRP.setDeactive();
                }

                GeoLocationRPointHTUG gLocRp = new GeoLocationRPointHTUG(this, tmpPos, mMap, tmpHTLoc, mHashMapRP, selectedRP, feederId, json, username);
                selectedRP = gLocRp;
                selectedRP.setActive();

                if(selectedLoc!=null)
                {
                    selectedLoc.setDeactive();
                    selectedLoc=null;
                }
            }else{
                // This branch runs only for the very first pole, because btnDrawLocation_click
                // refuses to open the form with nothing selected once poles exist. The first pole
                // is always created as "Gentry" with no parent.
                if (selectedLoc==null && selectedRP ==null) { //first loc
                    GeoLocationHT gLoc = new GeoLocationHT(this, tmpPos, null, mMap, mHashMap, feederId, "Gentry", json, username,null);
                    selectedLoc = gLoc;
                    selectedLoc.setActive();
                    history.add(0, gLoc.getObjMarker());
                } else {
                    // When a route point is selected, the new pole hangs off that point's pole,
                    // and selectedRP is passed along to link the pole to the end of the UG route.
                    if(selectedLoc==null && selectedRP!=null)
                    {
                        selectedLoc=selectedRP.getHtLocation();
                    }
                    if (selectedLoc.isTapPossible()) {
                        if(!hts_spnLocType.getSelectedItem().toString().equals("")) {
                            selectedLoc.setDeactive();
                            GeoLocationHT gLoc = new GeoLocationHT(this, tmpPos, selectedLoc, mMap, mHashMap, feederId, hts_spnLocType.getSelectedItem().toString(), json, username,selectedRP);
                            selectedLoc = gLoc;
                            selectedLoc.setActive();
                            history.add(0, gLoc.getObjMarker());

                            if(selectedRP!=null)
                            {
                                selectedRP.setDeactive();
                                selectedRP=null;
                            }
                        }
                    } else {
                        Toast.makeText(HTSurveyActivity.this, "No More Tap Line Possible", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Map following resumes, and the line is redrawn from the newly selected item before
            // the form closes.
            flagLocationUpdate=true;
            drawTmpLine();
            btnCancleOpt_click(view);
        }
    }
    /**
     * Overwrites the attributes of the selected route point, or the type and attributes of the
     * selected pole. It relies on btnEditLocation_click having made sure that one of them is
     * selected.
     */
    public void btnUpdateOpt_click(View view){
        JSONObject json = SurveyFieldsSingleton.getInstance(this).getAttribHTLine(hts_layOptBody,hts_spnLocType.getSelectedItem().toString());
        if(json!=null){
            if(selectedRP!=null) {
                selectedRP.setAttrib(json);
            }else {
                selectedLoc.setLocType(hts_spnLocType.getSelectedItem().toString());
                selectedLoc.setAttrib(json);
            }
            btnCancleOpt_click(view);
        }
    }
    /**
     * Shows the attributes of the selected route point or pole as HTML. Only a pole without a
     * server id gets a "Save to Server" button, which acts on selectedLoc through
     * SaveLocationListener.
     */
    public void btnInfoLocation_click(View view){
        if(selectedRP!=null){
            String info = selectedRP.getAttribHTML();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
            alertDialogBuilder.setTitle("Route Point No : "+selectedRP.getHtLocation().getLocNoStr()+" ("+selectedRP.getIndx()+selectedRP.getDirection()+") ");
            alertDialogBuilder.setMessage( Html.fromHtml(info));
            alertDialogBuilder.setNegativeButton("Cancel", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
            alertDialog.show();
        }else if(selectedCons!=null){
            //Consumer info is shown from the marker click
        }else {
            if (selectedLoc == null) {
                Toast.makeText(HTSurveyActivity.this, "Please select any location.", Toast.LENGTH_LONG).show();
            } else {
                String info = selectedLoc.getAttribHTML();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
                alertDialogBuilder.setTitle("HT Location No : " + selectedLoc.getLocNoStr() + " (" + selectedLoc.getLocType() + ") ");
                alertDialogBuilder.setMessage(Html.fromHtml(info));
                alertDialogBuilder.setNegativeButton("Cancel", null);
                if (selectedLoc.getServerId() == null || selectedLoc.getServerId().isEmpty()) {
                    alertDialogBuilder.setPositiveButton("Save to Server", new SaveLocationListener(this));
                }

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
                alertDialog.show();
            }
        }
    }
    /**
     * Opens the form in edit mode for the selected route point or pole. Items already on the
     * server cannot be edited, and a Gentry cannot be edited at all.
     */
    public void btnEditLocation_click(View view){
        if(selectedLoc ==null && selectedRP==null)
        {
            Toast.makeText(HTSurveyActivity.this, "Please select any location.", Toast.LENGTH_LONG).show();
        }else{
            if(selectedLoc!=null)
            {
                if(selectedLoc.getServerId()!=null && !selectedLoc.getServerId().isEmpty()){
                    Toast.makeText(HTSurveyActivity.this, "This location can not be edited, Due to saved on server.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if(selectedRP!=null)
            {
                if(selectedRP.getServerId()!=null && !selectedRP.getServerId().isEmpty()){
                    Toast.makeText(HTSurveyActivity.this, "This Route Point can not be edited, Due to saved on server.", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if(selectedLoc !=null && selectedLoc.getLocType().equals("Gentry"))
            {
                Toast.makeText(HTSurveyActivity.this, "You can not change Gentry.\nIf necessary please delete and recreate it.", Toast.LENGTH_LONG).show();
                return;
            }
            hts_layOpt.setVisibility(View.VISIBLE);
            hts_btnUpdate.setVisibility(View.VISIBLE);
            hts_txtMode.setText("Edit HT Location");
            hts_layOpt.setVisibility(View.VISIBLE);
            hts_layCtrl.setVisibility(View.GONE);

            // If the spinner already shows the item's type, it is first set to "--select--" and
            // then to the type; the form itself is rebuilt and filled in onItemSelected.
            if(selectedRP!=null)
            {
                if(hts_spnLocType.getSelectedItem().toString().equals("UG Route Point")){
                    setSpnner(hts_spnLocType,"--select--");
                }
                setSpnner(hts_spnLocType,"UG Route Point");
            }else {
                if (selectedLoc.getLocType().equals(hts_spnLocType.getSelectedItem().toString())) {
                    setSpnner(hts_spnLocType, "--select--");
                }
                setSpnner(hts_spnLocType, selectedLoc.getLocType());
            }
        }
    }

    /**
     * A consumer must be placed less than 30 m from its pole, measured by the temporary line. Only
     * a selected CTPT pole, with no consumer or route point selected, opens the consumer panel.
     */
    public void btnAddConsumer_click(View view) {
        //Distance limit
        Double lenLmt=30d;
        Double len=Double.parseDouble(hts_txtLenTmpLine.getText().toString().replace(" Mtr",""));

        if(len>=lenLmt){
            Toast.makeText(this, "Line Length More then 30 Meter Not Allowed..!", Toast.LENGTH_SHORT).show();
            return;
        }else{
            if (selectedLoc ==null) {
                Toast.makeText(HTSurveyActivity.this, "Please select any CTPT", Toast.LENGTH_LONG).show();
            } else{
                if (selectedCons ==null && selectedRP==null && selectedLoc.getLocType().equals("CTPT")){
                    flagLocationUpdate=false;
                    hts_layCtrl.setVisibility(View.GONE);
                    hts_layCons.setVisibility(View.VISIBLE);
                }
                else{
                    Toast.makeText(HTSurveyActivity.this, "HT Consumer required CTPT", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public void btnSaveConsOpt_click(View view) {
        // A consumer number is accepted only if it is exactly 5 characters long, for example
        // "12345".
        if(hts_edtConsNo.getText()==null || hts_edtConsNo.getText().toString().length()!=5){
            Toast.makeText(HTSurveyActivity.this, "Please enter valid consumer number.", Toast.LENGTH_LONG).show();
        }else {
            if(selectedLoc==null) {
                Toast.makeText(HTSurveyActivity.this, "Please Select CTPT.", Toast.LENGTH_LONG).show();
            }else{
                LatLng tmpPos=new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
                // The consumer is placed at the map centre and attached to the selected pole. It
                // then becomes selectedCons, and the input is cleared for the next entry.
                GeoLocationCONSHT htCon=new GeoLocationCONSHT(this,tmpPos,mMap,selectedLoc,mHashMapCons,feederId,hts_edtConsNo.getText().toString(),null,username);
                selectedCons=htCon;
                hts_edtConsNo.setText("");
                btnCancleOpt_click(view);
            }
        }
    }
    /**
     * Shared by every form: it hides all option panels and buttons, shows the main controls again
     * and turns GPS following back on.
     */
    public void btnCancleOpt_click(View view) {
        hts_layCons.setVisibility(View.GONE);
        hts_btnSave.setVisibility(View.GONE);
        hts_btnUpdate.setVisibility(View.GONE);
        hts_layCtrl.setVisibility(View.VISIBLE);
        hts_layOpt.setVisibility(View.GONE);
        flagLocationUpdate=true;
    }
    public void btnSearch_click(View view) {
        hts_laySearch.setVisibility(View.VISIBLE);
    }
    /**
     * Finds the first marker, in HashMap order, whose snippet contains "hl:<value>:" for poles or
     * "hc:<value>:" for consumers. The colons make the match exact: "12" matches "hl:12:" but not
     * "hl:123:".
     */
    public void btnSearchItm_click(View view) {
        if(hts_spnSearchItm.getSelectedItem().toString().equals("Location")){
            for (Map.Entry<Marker, GeoLocationHT> entry : mHashMap.entrySet()) {
                final Marker key = entry.getKey();
                if(key.getSnippet().contains("hl:"+hts_edtSearchVal.getText().toString()+":")) {
                    if(selectedLoc!=null)
                    {
                        selectedLoc.setDeactive();
                    }
                    if(selectedRP!=null)
                    {
                        selectedRP.setDeactive();
                        selectedRP=null;
                    }

                    if(selectedCons!=null)
                    {
                        selectedCons=null;
                    }

                    selectedLoc=mHashMap.get(key);
                    selectedLoc.setActive();
                    LatLng latLng = new LatLng(selectedLoc.getCurPos().latitude,selectedLoc.getCurPos().longitude);
                    CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(latLng, 20);
                    mMap.animateCamera(cameraUpdate);
                    hts_edtSearchVal.setText("");
                    hts_laySearch.setVisibility(View.GONE);
                    closeKeyboard();
                    return;
                }
            }
            Toast.makeText(this,"No Record Found for ",Toast.LENGTH_LONG).show();
        }else if(hts_spnSearchItm.getSelectedItem().toString().equals("Consumer")){
            for (Map.Entry<Marker, GeoLocationCONSHT> entry : mHashMapCons.entrySet()) {
                final Marker key = entry.getKey();
                // A consumer hit also selects its pole and redraws the line from it. The match
                // then zooms to level 20 and closes the search panel.
                if(key.getSnippet().contains("hc:"+hts_edtSearchVal.getText().toString()+":")) {

                    if(selectedLoc!=null)
                    {
                        selectedLoc.setDeactive();
                    }
                    selectedCons=mHashMapCons.get(key);
                    if(selectedCons.getHtLocation()!=null) {
                        selectedLoc = selectedCons.getHtLocation();
                        selectedLoc.setActive();
                    }
                    drawTmpLine();

                    LatLng latLng = new LatLng(selectedCons.getCurPos().latitude,selectedCons.getCurPos().longitude);
                    CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(latLng, 20);
                    mMap.animateCamera(cameraUpdate);
                    hts_edtSearchVal.setText("");
                    hts_laySearch.setVisibility(View.GONE);
                    closeKeyboard();
                    return;
                }
            }
            Toast.makeText(this,"No Record Found for ",Toast.LENGTH_LONG).show();
        }

        hts_edtSearchVal.setText("");
        hts_laySearch.setVisibility(View.GONE);
        closeKeyboard();
    }
    public void btnCancleSearch_click(View view) {
        hts_edtSearchVal.setText("");
        hts_laySearch.setVisibility(View.GONE);
        closeKeyboard();
    }

    //Event on spiner selection changed
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Picking a location type rebuilds the whole form for that type. Spinners inside generated
        // forms that carry the tag "line_type" also arrive here, because this activity is
        // registered as SurveyFieldsSingleton's listener.
        if(adapterView.getId()==R.id.hts_spnLocType || view.getId()==R.id.hts_spnLocType) {
            hts_layOptBody.removeAllViews();
            SurveyFieldsSingleton.getInstance(this).drawFormHTLine(hts_layOptBody,hts_spnLocType.getSelectedItem().toString());
        }else if(adapterView.getTag()!=null && adapterView.getTag().equals("line_type")){
            try {
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(hts_layOptBody, "ohc_type");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(hts_layOptBody, "ugc_size");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(hts_layOptBody, "ugc_sparecbl");
            }catch(Exception ex){}
            // Only the line-specific fields are swapped: the old cable fields are removed and the
            // form for the selected text plus " Line" is drawn.
            SurveyFieldsSingleton.getInstance(this).drawFormHTLine(hts_layOptBody,adapterView.getSelectedItem().toString().trim()+" Line");
            // The mode label doubles as a flag. In edit mode the stored attributes are written
            // back into the newly drawn fields, so changing this label text changes the behaviour.
            if(hts_txtMode.getText().equals("Edit HT Location")) {
                if(selectedRP!=null) {
                    SurveyFieldsSingleton.getInstance(this).setSpnnerBulk(hts_layOptBody,selectedRP.getAttrib());
                }else {
                    SurveyFieldsSingleton.getInstance(this).setSpnnerBulk(hts_layOptBody,selectedLoc.getAttrib());
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        switch(adapterView.getId()) {
            default:
                break;
        }
    }

    /**
     * Must run before any button handler or map callback, because they all use these views, the
     * location manager and the feeder id.
     */
    private void initControl() {
        hts_layOpt = (LinearLayout) findViewById(R.id.hts_layOpt);
        hts_layCtrl = (LinearLayout) findViewById(R.id.hts_layCtrl);
        hts_layOptBody = (LinearLayout) findViewById(R.id.hts_layOptBody);
        hts_layCons = (LinearLayout) findViewById(R.id.hts_layCons);
        hts_laySearch = (LinearLayout) findViewById(R.id.hts_laySearch);
        hts_btnSave = (Button) findViewById(R.id.hts_btnSave);
        hts_btnUpdate = (Button) findViewById(R.id.hts_btnUpdate);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // The feeder id filters every DBHelper query and is passed to every new survey object;
        // username is passed along with it.
        feederId = this.getIntent().getStringExtra("feederId");
        username = this.getIntent().getStringExtra("username");
        office   = this.getIntent().getStringExtra("office");
        design   = this.getIntent().getStringExtra("design");


        hts_txtLenTmpLine = (TextView) findViewById(R.id.hts_txtLenTmpLine);

        hts_spnLocType=(Spinner) findViewById(R.id.hts_spnLocType);
        hts_spnSearchItm=(Spinner) findViewById(R.id.hts_spnSearchItm);

        hts_txtMode=(TextView) findViewById(R.id.hts_txtMode);
        hts_edtConsNo=(EditText) findViewById(R.id.hts_edtConsNo);
        hts_edtSearchVal=(EditText) findViewById(R.id.hts_edtSearchVal);

        hts_spnLocType.setOnItemSelectedListener(this);
        SurveyFieldsSingleton.getInstance(this);
        // Routes item changes of spinners created by SurveyFieldsSingleton to onItemSelected.
        SurveyFieldsSingleton.spinerItemChangeListner=this;
    }

    /**
     * Loads the saved pole tree from its root, key "1"; a feeder without that key draws nothing.
     * The camera zooms to the root at level 17, and the selection is cleared so the user must pick
     * a pole.
     */
    private void loadDBLocationHT(){
        DBHelper db=DBHelper.getInstance(this);
        HashMap<String, HashMap<String, String>> locationList=db.getAllGeoLocationHT(feederId);

        if(locationList.get("1")==null)
        {
            return;
        }
        selectedLoc=drawGeoLocation(locationList,"1",null,'s'); //Load all locations starting from the first one
        selectedLoc.setActive();
        CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(selectedLoc.getCurPos(), 17);
        mMap.animateCamera(cameraUpdate);
        selectedLoc.setDeactive();
        selectedLoc=null;
    }
    /**
     * Depth-first: it creates the pole for locNoStr under pLoc, loads its route points for the
     * eight sides "stabcdef", then recurses into each side whose next key getNextVal finds in
     * locationList. Callers recurse only when that key exists, so g is set before it is used.
     */
    private GeoLocationHT drawGeoLocation(final HashMap<String, HashMap<String, String>> locationList, final String locNoStr, GeoLocationHT pLoc, char direction){
        GeoLocationHT g=null;
        if(pLoc==null){
            // The root is built from row "1" with no parent and direction 's'.
            g=new GeoLocationHT(this, null, username, mMap, mHashMap, locationList.get("1"),'s');
            String sides="stabcdef"; //direction
            for(int i=0;i<sides.length();i++) {
                loadRPointHTUG(feederId, g.getLocNoStr(), sides.charAt(i) + "", g); //Load all RP of each side
            }
        }else if(locationList.get(locNoStr)!=null){
            g=new GeoLocationHT(this, pLoc, username, mMap, mHashMap, locationList.get(locNoStr),direction);
            String sides="stabcdef"; //direction
            for(int i=0;i<sides.length();i++) {
                loadRPointHTUG(feederId, g.getLocNoStr(), sides.charAt(i) + "", g); //Load all RP of each side
            }
        }

        // Children are visited in the fixed order s, t, a, b, c, d, e, f, so poles are created
        // parent before child.
        if(locationList.get(g.getNextVal('s'))!=null)
            drawGeoLocation(locationList,g.getNextVal('s'),g,'s'); //Load S side all Location
        if(locationList.get(g.getNextVal('t'))!=null)
            drawGeoLocation(locationList,g.getNextVal('t'),g,'t');
        if(locationList.get(g.getNextVal('a'))!=null)
            drawGeoLocation(locationList,g.getNextVal('a'),g,'a') ;
        if(locationList.get(g.getNextVal('b'))!=null)
            drawGeoLocation(locationList,g.getNextVal('b'),g,'b');
        if(locationList.get(g.getNextVal('c'))!=null)
            drawGeoLocation(locationList,g.getNextVal('c'),g,'c');
        if(locationList.get(g.getNextVal('d'))!=null)
            drawGeoLocation(locationList,g.getNextVal('d'),g,'d');
        if(locationList.get(g.getNextVal('e'))!=null)
            drawGeoLocation(locationList,g.getNextVal('e'),g,'e');
        if(locationList.get(g.getNextVal('f'))!=null)
            drawGeoLocation(locationList,g.getNextVal('f'),g,'f');
        return g;
    }
    /**
     * For every loaded pole, builds one consumer object per row that DBHelper returns, attaching
     * it to that pole. Each is registered through mHashMapCons.
     */
    private void loadDBLocationHTCons(){
        DBHelper db=DBHelper.getInstance(this);
        HashMap<String, HashMap<String, String>> consList=new HashMap<String,HashMap<String,String>>();

        for (Map.Entry<Marker, GeoLocationHT> entry : mHashMap.entrySet()) {

            consList=db.loadHTConsumer(feederId, entry.getValue().getLocNoStr());
            for (Map.Entry<String, HashMap<String, String>> entry2 : consList.entrySet()) {
                selectedCons = new GeoLocationCONSHT(this, username, mMap, entry.getValue(),mHashMapCons, entry2.getValue());
            }
        }
    }
    /**
     * Builds one side's route point chain from rows keyed 1, 2, 3 and so on. Each point is linked
     * to the one built before it, starting from null.
     */
    private void loadRPointHTUG(final String feederId, final String locationNoStr, final String direction, final GeoLocationHT prvHtLoc){
        DBHelper db=DBHelper.getInstance(this);

        HashMap<Integer, HashMap<String, String>> rPointList=db.getAllRPointHTUG(feederId,locationNoStr,direction);
        if(rPointList.size()<1)
        {
            return;
        }
        GeoLocationRPointHTUG locationRP=null;
        int i=1;
        HashMap<String, String> rp;
        // Stops at the first missing index: keys 1, 2 and 4 load only points 1 and 2.
        while(rPointList.containsKey(i)){
            rp = rPointList.get(i);
            locationRP=new GeoLocationRPointHTUG(this,locationRP, prvHtLoc, username, mMap, mHashMapRP, rp,direction);
            i++;
        }

    }

    /**
     * Measures from the selected route point if there is one, otherwise from the selected pole, to
     * the map centre. With neither selected, the existing line and label are left unchanged.
     */
    public void drawTmpLine(){
        //Line Stamp Both SIDE
        if(mHashMapRP.size()>0 && selectedRP!=null) {
            hts_txtLenTmpLine.setVisibility(View.VISIBLE);

            //**********Tmp Line and Distance ***********//
            if (tmpDistLine != null)
                tmpDistLine.remove();

            // A thin yellow dashed line (gaps and dashes of 20 px) drawn above other shapes by
            // zIndex 1.
            tmpDistLine = mMap.addPolyline(new PolylineOptions()
                    .add(selectedRP.getCurPos(), mMap.getCameraPosition().target)
                    .width(3)
                    .zIndex(1f)
                    .pattern(Arrays.<PatternItem>asList(new Gap(20),new Dash(20)))
                    .color(Color.YELLOW));
            double distance=getDistance(selectedRP.getCurPos().latitude, selectedRP.getCurPos().longitude, mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);

            // Locale.US keeps a dot as the decimal separator, for example 42.5 becomes "42.50
            // Mtr". The click handlers strip " Mtr" and parse this text.
            hts_txtLenTmpLine.setText(String.format(Locale.US,"%.2f Mtr",distance));
        }else if(mHashMap.size()>0 && selectedLoc!=null) {
            hts_txtLenTmpLine.setVisibility(View.VISIBLE);

            //**********Tmp Line and Distance ***********//
            if (tmpDistLine != null)
                tmpDistLine.remove();

            tmpDistLine = mMap.addPolyline(new PolylineOptions()
                    .add(selectedLoc.getCurPos(), mMap.getCameraPosition().target)
                    .width(3)
                    .zIndex(1f)
                    .pattern(Arrays.<PatternItem>asList(new Gap(20),new Dash(20)))
                    .color(Color.YELLOW));
            double distance=getDistance(selectedLoc.getCurPos().latitude, selectedLoc.getCurPos().longitude, mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);

            hts_txtLenTmpLine.setText(String.format(Locale.US,"%.2f Mtr",distance));
        }
    }
    /**
     * Hides the distance label and removes the dashed line from the map. drawTmpLine draws a new
     * one on its next call.
     */
    public void removeTmpLine(){
        hts_txtLenTmpLine.setVisibility(View.GONE);
        if (tmpDistLine != null)
            tmpDistLine.remove();
    }

    /**
     * Selects the first adapter item whose text equals value, without animation. If nothing
     * matches, the current selection stays.
     */
    public void setSpnner(Spinner spnr, String value){
        SpinnerAdapter spinnerAdapter=spnr.getAdapter();
        if(spnr==null || spnr.getAdapter()==null || spnr.getAdapter().isEmpty()) return;
        for(int i=0;i<spinnerAdapter.getCount();i++)
        {
            if(spinnerAdapter.getItem(i).toString().equals(value))
            {
                spnr.setSelection(i,false);
                break;
            }
        }
    }

    //MATH
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // Vincenty's inverse formula on the WGS-84 ellipsoid, giving the distance in metres
        // between two degree coordinates. For example, one degree of latitude at the equator comes
        // out at about 110.6 km.
        double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsiod
        double L = Math.toRadians(lon2 - lon1);
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM;

        // Refines lambda, the longitude difference on the auxiliary sphere, until it changes by at
        // most 1e-12 radians or 100 rounds have run.
        double lambda = L, lambdaP, iterLimit = 100;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Identical points give sinSigma 0, which would divide by zero in the next lines, so 0
            // m is returned straight away.
            if (sinSigma == 0)
                return 0; // co-incident points
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);

        // The predecrement leaves iterLimit at 0 only if all rounds ran without converging, for
        // example for nearly antipodal points, and 0 m is then returned.
        if (iterLimit == 0)
            return 0;  // formula failed to converge

        // uSq, A and B are the series terms that carry the angular distance sigma over from the
        // sphere to the ellipsoid.
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B
                * sinSigma
                * (cos2SigmaM + B
                / 4
                * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM
                * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        // The ellipsoid distance: the semi-minor axis times A times the corrected angle.
        double s = b * A * (sigma - deltaSigma);

        return s;
    }
    /**
     * Asks the window to keep the soft keyboard hidden once the search panel closes.
     */
    private void closeKeyboard(){
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //Location InfoBox Consumer
    public void infoConsumer(){
        // Shows a dialog with the selected consumer's attributes as HTML, titled with its consumer
        // number.
        String info = selectedCons.getAttribHTML();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
        alertDialogBuilder.setTitle("Consumer No : \n"+selectedCons.getConsNumber());
        alertDialogBuilder.setMessage( Html.fromHtml(info));
        // Only a consumer without a server id can be deleted, and it is removed only after a
        // second confirmation.
        if(selectedCons.getServerId()==null || selectedCons.getServerId().isEmpty()){
            alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTSurveyActivity.this);
                    alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
                    alertDialogBuilder.setTitle("Confirm Delete : "+selectedCons.getConsNumber());
                    alertDialogBuilder.setMessage("Do you want to delete Consumer ?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //delete Loc SQL
                            GeoLocationCONSHT delLoc = mHashMapCons.remove(selectedCons.getObjMarker());
                            // Removes the consumer's marker from mHashMapCons, then deletes its
                            // data through removeLocation.
                            delLoc.removeLocation();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

        // "Ok" only closes the dialog.
        alertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }});
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
        alertDialog.show();

    }
}
