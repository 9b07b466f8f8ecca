/*
 * Lets a surveyor trace low-tension distribution lines on a map and place poles and consumers
 * against transformers that were loaded from the local database. onMapReady first draws the stored
 * high-tension network, then the LT circuits of each transformer, then the consumers. Those
 * loaders and the constructors of new points fill the marker-keyed maps that the click, search and
 * delete handlers later use to find the object behind a marker. New points are always placed at
 * the camera target. While a form is open, flagLocationUpdate stops GPS fixes from moving the
 * camera, and a dashed line with a distance label shows the span from the selected point to that
 * target.
 */
package survey.geourja.gprd.geourjasurvey;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready, marker-click, camera-move, GPS and spinner-selection
 * listener. The selectedXmr, selectedLoc and selectedCons fields are the shared selection that
 * every handler reads and replaces.
 */
public class LTSurveyActivity extends AppCompatActivity implements OnMapReadyCallback,GoogleMap.OnMarkerClickListener,GoogleMap.OnCameraMoveListener,
        LocationListener,
        AdapterView.OnItemSelectedListener {


    /**
     * The minimum time between GPS updates, in milliseconds, so a fix is delivered at most every 3
     * seconds.
     */
    private static final long MIN_TIME = 3000;
    /**
     * The minimum movement in metres before the GPS provider reports a new fix.
     */
    private static final float MIN_DISTANCE = 0.7f;

    private GoogleMap mMap;
    private LocationManager locationManager;
    DBHelper db;
    /**
     * The single dashed guide line on the map; drawTmpLine removes it before drawing a new one so
     * that only one exists at a time.
     */
    Polyline tmpDistLine = null;
    /**
     * True while the camera should follow GPS fixes. It is false while an add form is open,
     * because saving uses the camera target as the new point and a GPS fix would move it.
     */
    Boolean flagLocationUpdate=true;

    GeoLocationLT selectedLoc=null;
    GeoLocationHT selectedXmr=null;
    GeoLocationCONSLT selectedCons=null;
    /**
     * The consumer whose number is being corrected on the server; updateLTConsSVR copies it into a
     * final local, and both response paths reset it to null.
     */
    GeoLocationCONSLT ltConsUndrUpdt=null;

    /**
     * Transformer and other HT locations by their map marker, filled while the stored HT network
     * is drawn.
     */
    private HashMap<Marker ,GeoLocationHT> mHashMapHT=new HashMap<>();
    /**
     * Underground route points between HT locations, keyed by marker.
     */
    private HashMap<Marker ,GeoLocationRPointHTUG> mHashMapRP=new HashMap<>();
    /**
     * LT poles by marker; loaders and new poles both add here, and delete removes through the
     * pole's marker.
     */
    private HashMap<Marker ,GeoLocationLT> mHashMap=new HashMap<>();
    private HashMap<String ,HashMap<Integer,HashMap<Marker ,GeoLocationLT>>> mHashMapIndx=new HashMap<>();
    /**
     * LT consumers by marker; onMarkerClick, search and consumer delete look consumers up here.
     */
    private HashMap<Marker ,GeoLocationCONSLT> mHashMapCons=new HashMap<>();

    //Linear Layouts
    private LinearLayout lts_layCtrl,lts_layOpt,lts_layCons;
    private LinearLayout lts_layOptBody,lts_layOptBodyCons;
    private LinearLayout lts_laySearch;

    //Buttons
    private Button lts_btnSave;
    private Button lts_btnUpdate;


    private TextView lts_txtLenTmpLine;
    private TextView lts_txtMode,lts_txtCircuit;
    private EditText lts_edtConsNo;
    private EditText lts_edtSearchVal;


    private Spinner lts_spnLocType;
    private Spinner lts_spnSearchItm;
    /**
     * Intent extras read in initControl. The design value decides in infoConsumer who may correct
     * a consumer number.
     */
    private String feederId,username,office,design;
    private View v;

    /**
     * Computes the ellipsoidal distance in metres between two latitude/longitude points in
     * degrees, with the iterative inverse method on the WGS-84 ellipsoid. Both the dashed-line
     * label and the span limits in the add handlers rest on this value.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsiod
        // L is the longitude difference, and U1 and U2 are the reduced latitudes that flatten the
        // ellipsoid onto an auxiliary sphere.
        double L = Math.toRadians(lon2 - lon1);
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        // lambda starts as the plain longitude difference and is refined on each pass. iterLimit
        // caps the loop at 100 passes.
        double lambda = L, lambdaP, iterLimit = 100;
        double sinLambda,cosLambda,sinSigma,cosSigma,sigma,sinAlpha,cosSqAlpha,cos2SigmaM,uSq,A,B,deltaSigma,s;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Identical inputs give L of 0 and sinSigma of 0, so they return 0 here before the
            // division by sinSigma below.
            if (sinSigma == 0)
                return 0; // co-incident points
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 only for lines along the equator, where this term would divide by
            // zero.
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);

        // Points that never converge also return 0, so a 0 result can mean either coincident
        // points or no convergence.
        if (iterLimit == 0)
            return 0;  // failed to converge

        // The series terms A and B convert the converged spherical arc sigma back to a length on
        // the ellipsoid.
        uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));

        s = b * A * (sigma - deltaSigma);


        return s; // distance in meters
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The map loads asynchronously; onMapReady later uses the locationManager and feederId
        // that initControl sets here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ltsurvey);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLT);
        mapFragment.getMapAsync(this);

        db=DBHelper.getInstance(this);
        initControl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS updates so the location manager no longer calls back into this activity once
        // it is destroyed.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);

        // The my-location layer is enabled only when at least one location permission is granted;
        // otherwise the map simply lacks the blue dot.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }else{
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveListener(this);
        try{
            // A SecurityException from a missing permission, or any other failure, is shown as a
            // toast and loading continues without GPS tracking.
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME,MIN_DISTANCE, this);
        }catch (Exception e){
            Toast.makeText(this,e.toString(),Toast.LENGTH_SHORT).show();
        }

        // The order matters: LT loading iterates the HT map filled first, and consumer loading
        // iterates both the HT and LT pole maps.
        loadDBLocationHT();
        loadDBLocationLT();
        loadDBLocationLTCons();
    }

    /**
     * Opens the consumer form only when the displayed span is under 50 metres. The label must hold
     * the "%.2f Mtr" text that drawTmpLine writes; for example "42.57 Mtr" parses to 42.57 and is
     * accepted.
     */
    public void btnAddConsumer_click(View view){

        Double len = Double.parseDouble(lts_txtLenTmpLine.getText().toString().replace(" Mtr", ""));
        if(len>=50){
            Toast.makeText(this,"Line Length More then 50 Meter Not Allowed..!",Toast.LENGTH_SHORT).show();
            return;
        }

        // Tracking stops so the camera target, where the consumer will be placed, stays where the
        // user put it.
        flagLocationUpdate=false;
        lts_layCtrl.setVisibility(View.GONE);
        lts_layCons.setVisibility(View.VISIBLE);
        lts_layOptBodyCons.removeAllViews();
        SurveyFieldsSingleton.getInstance(this).drawFormLTCons(lts_layOptBodyCons,"Service Line Type");


    }

    /**
     * Validates the consumer form and places a consumer at the camera target, linked to the
     * selected transformer and pole. The number must be exactly 11 characters, and at least one of
     * pole or transformer must be selected.
     */
    public void btnSaveConsOpt_click(View view){

        JSONObject attrib=SurveyFieldsSingleton.getInstance(this).getAttribLTCons(lts_layOptBodyCons,"Service Line Type");
        if(lts_edtConsNo.getText()==null || lts_edtConsNo.getText().toString().length()!=11){
            Toast.makeText(this,"Please enter valid consumer number.",Toast.LENGTH_LONG).show();
            return;
        }
        if(selectedLoc==null && selectedXmr==null){
            Toast.makeText(this,"Please Select Pole or TC.",Toast.LENGTH_LONG).show();
            return;
        }

        if(attrib==null){
            Toast.makeText(this,"Attrib Not found.",Toast.LENGTH_LONG).show();
            return;
        }

        LatLng point=new LatLng(mMap.getCameraPosition().target.latitude,mMap.getCameraPosition().target.longitude);
        // The constructor receives mHashMapCons, the map that onMarkerClick and search later use
        // to resolve this consumer's marker.
        GeoLocationCONSLT ltCon=new GeoLocationCONSLT(this,point,mMap,selectedXmr,selectedLoc,mHashMapCons,feederId,lts_edtConsNo.getText().toString(),attrib,username);
        selectedCons=ltCon;
        lts_edtConsNo.setText("");
        // Closing the form also turns GPS tracking back on.
        btnCancleOpt_click(view);
    }

    /**
     * Opens the new-pole form. Spans of 100 metres or more are refused outright, and spans from 75
     * up to 100 metres ask for confirmation.
     */
    public void btnDrawLocation_click(View view){

        Double len = Double.parseDouble(lts_txtLenTmpLine.getText().toString().replace(" Mtr", ""));
        if(len>=100){
            Toast.makeText(this,"Line Length More then 100 Meter Not Allowed..!",Toast.LENGTH_SHORT).show();
            return;
        }

        flagLocationUpdate=false;

        // The confirmation dialog does not block: the form below opens at once, and answering No
        // closes it again through btnCancleOpt_click.
        try {
            Double distance = Double.parseDouble(lts_txtLenTmpLine.getText().toString().replace(" Mtr", ""));
            if (distance >= 75) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Span Length is : " + distance + " Meter ! Continue ?");
                alertDialogBuilder.setPositiveButton("Yes", null);
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        flagLocationUpdate = true;
                        btnCancleOpt_click(getCurrentFocus());
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }catch (Exception e){

        }

        // The parent must be a transformer-type HT location, since LT circuits hang only from
        // those.
        if(selectedXmr==null || !(selectedXmr.getLocType().equals("Transformer") || selectedXmr.getLocType().equals("RMU with TC"))){
            Toast.makeText(this,"Please Select Transformer First..!",Toast.LENGTH_SHORT).show();
            flagLocationUpdate=true;
            return;
        }

        // With no pole selected, the new pole starts a circuit at the transformer, so only the two
        // first-pole types are offered and the label shows the transformer's next circuit number.
        if(selectedLoc==null && selectedXmr!=null){
            List<String> locType=new ArrayList<>();
            locType.add("--select--");
            locType.add("LT Pole");
            locType.add("Existing Pole(Double Circuit)");

            lts_spnLocType.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,locType));
            lts_txtCircuit.setText("Circuit Number : "+ selectedXmr.nextCircuitNo  +" (First Circuit Pole)");
        }else{
            lts_spnLocType.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.location_type_lt)));
            lts_txtCircuit.setText("Circuit Number : " + selectedLoc.getCircuitNo());
        }

        // This check runs after the spinner was filled; a pole with no free tap refuses here, and
        // tracking is turned back on.
        if(selectedLoc!=null && !selectedLoc.isTapPossible()) {
            Toast.makeText(this,"No More Tap Line Possible",Toast.LENGTH_SHORT).show();
            flagLocationUpdate=true;
            return;
        }

        lts_txtMode.setText("Add New LT Location");
        lts_layCtrl.setVisibility(View.GONE);
        lts_layOpt.setVisibility(View.VISIBLE);
        lts_btnSave.setVisibility(View.VISIBLE);
        lts_spnLocType.setSelection(0);
        lts_layOptBody.removeAllViews();
    }

    /**
     * Creates a pole at the camera target from the form values. A null attribute object leaves the
     * form open so the user can correct it.
     */
    public void btnSaveOpt_click(View view){

        JSONObject attrib=SurveyFieldsSingleton.getInstance(this).getAttribLTLine(lts_layOptBody,lts_spnLocType.getSelectedItem().toString());
        if(attrib==null){
            return;
        }
        LatLng point=new LatLng(mMap.getCameraPosition().target.latitude,mMap.getCameraPosition().target.longitude);
        if(lts_spnLocType.getSelectedItem().toString().equals("")){

        }else{
           // With no pole selected, the pole is the first of a new circuit under the selected
           // transformer. Otherwise it is chained after the selected pole, which is deactivated
           // first.
           if(selectedLoc==null){
               GeoLocationLT gLoc=new GeoLocationLT(this,point,mMap,null,selectedXmr,mHashMap,feederId,lts_spnLocType.getSelectedItem().toString(),attrib,username);
               // The new pole becomes the selection, so the next save extends the chain from it.
               selectedLoc=gLoc;
               selectedLoc.setActive();
           }else  if(selectedLoc.isTapPossible()){
               selectedLoc.setDeactive();
               GeoLocationLT gLoc=new GeoLocationLT(this,point,mMap,selectedLoc,selectedXmr,mHashMap,feederId,lts_spnLocType.getSelectedItem().toString(),attrib,username);
               selectedLoc=gLoc;
               selectedLoc.setActive();
           }else{
               Toast.makeText(this,"No More Tap Line Possible",Toast.LENGTH_SHORT).show();
           }
        }

        flagLocationUpdate=true;
        // Redraws the guide line so it starts from the new pole before the form closes.
        drawTmpLine();
        btnCancleOpt_click(view);
    }
    /**
     * Opens the edit form for the selected pole; poles that already have a server id cannot be
     * edited.
     */
    public void btnEditLocation_click(View view){
        if(selectedLoc==null){
            Toast.makeText(this,"Please select any location.",Toast.LENGTH_LONG).show();
            return;
        }
        if(selectedLoc.getServerId()!=null && !selectedLoc.getServerId().isEmpty()){
            Toast.makeText(this,"This location can not be edited, Due to saved on server.",Toast.LENGTH_LONG).show();
            return;
        }

        lts_layOpt.setVisibility(View.VISIBLE);
        lts_btnUpdate.setVisibility(View.VISIBLE);
        lts_txtMode.setText("Edit LT Location");
        lts_layOpt.setVisibility(View.VISIBLE);
        lts_layCtrl.setVisibility(View.GONE);


        // If the spinner already shows this type, it is first moved to "--select--", so that
        // setting the type back counts as a change and onItemSelected redraws the form.
        if(selectedLoc.getLocType().equals(lts_spnLocType.getSelectedItem().toString())) setSpnner(lts_spnLocType,"--select--");
        setSpnner(lts_spnLocType,selectedLoc.getLocType());
    }
    /**
     * Writes the new type and attributes into the selected pole in place; its position and links
     * stay unchanged.
     */
    public void btnUpdateOpt_click(View view){
        JSONObject attrib=SurveyFieldsSingleton.getInstance(this).getAttribLTLine(lts_layOptBody,lts_spnLocType.getSelectedItem().toString());
        if(attrib==null){
            return;
        }
        selectedLoc.setLocType(lts_spnLocType.getSelectedItem().toString());
        selectedLoc.setAttrib(attrib);
        btnCancleOpt_click(view);
    }

    /**
     * Hides every form and restores the control bar. The save handlers close their forms through
     * this method as well, and it re-enables GPS tracking.
     */
    public void btnCancleOpt_click(View view){
        lts_layCons.setVisibility(View.GONE);
        lts_btnSave.setVisibility(View.GONE);
        lts_btnUpdate.setVisibility(View.GONE);
        lts_layCtrl.setVisibility(View.VISIBLE);
        lts_layOpt.setVisibility(View.GONE);
        flagLocationUpdate=true;
    }

    /**
     * Shows details for the current selection. A transformer alone shows its own attributes; a
     * pole with its transformer shows the circuit, the transformer number and the pole's
     * attributes.
     */
    public void btnInfoLocation_click(View view){
        if(selectedXmr!=null && selectedLoc==null){
            String msg=selectedXmr.getAttribHTML();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
            alertDialogBuilder.setTitle("HT Location No : "+selectedXmr.getLocNoStr() +" ("+selectedXmr.getLocType()+") ");
            alertDialogBuilder.setMessage(Html.fromHtml(msg));
            alertDialogBuilder.setNegativeButton("Cancel", null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
            alertDialog.show();
        }else  if((selectedLoc==null || selectedXmr==null) && (selectedCons==null || selectedXmr==null)){
            Toast.makeText(this,"Please select any location.",Toast.LENGTH_LONG).show();
        }else{
            String msg="<font color='#8e8e8e' style='width:20px'>Circuit : </font>:<b style='color:#606363;'>"+selectedLoc.getCircuitNo() +"</b><br><font color='#8e8e8e' style='width:20px'>Transformer : </font>:<b style='color:#606363;'>"+selectedXmr.getLocNoStr() + "</b><br>"+selectedLoc.getAttribHTML();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
            alertDialogBuilder.setTitle("LT Location No : "+selectedLoc.getLocNoStr() +" ("+selectedLoc.getLocType()+") ");
            alertDialogBuilder.setMessage(Html.fromHtml(msg));
            alertDialogBuilder.setNegativeButton("Cancel", null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
            alertDialog.show();

        }
    }

    /**
     * Deletes the selected pole after confirmation, but only if it has no server id and is the end
     * of its chain, so poles come off from the tip backwards.
     */
    public void btnDeleteLocation_click(View view){
        if(selectedLoc==null){
            Toast.makeText(this,"Please select any location.",Toast.LENGTH_LONG).show();
            return;
        }
        if(selectedLoc.getServerId()!=null && !selectedLoc.getServerId().isEmpty()){
            Toast.makeText(this,"This location can not be deleted, Due to saved on server.",Toast.LENGTH_LONG).show();
            return;
        }
        if( !selectedLoc.isEndPole()){
            Toast.makeText(this,"This is not end pole, Please delete next pole.",Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
        alertDialogBuilder.setTitle("Confirm Delete : "+selectedLoc.getLocNoStr() +" ("+selectedLoc.getLocType()+") ");
        alertDialogBuilder.setMessage("Do you want to delete Location No : "+selectedLoc.getLocNoStr() +" ("+selectedLoc.getLocType()+") ?");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The selection moves to the previous pole, or is cleared, before the pole is
                    // removed, so selectedLoc never refers to a removed pole.
                    GeoLocationLT tmpLoc=selectedLoc;
                    if(selectedLoc.getPrevLoc()!=null){
                        selectedLoc=selectedLoc.getPrevLoc();
                        selectedLoc.setActive();
                        drawTmpLine();
                    }else{
                        selectedLoc=null;
                        removeTmpLine();
                    }
                    // Removing the map entry returns the pole object, and removeLocation is called
                    // on it.
                    mHashMap.remove(tmpLoc.getObjMarker()).removeLocation();
                }
        });
        alertDialogBuilder.setNegativeButton("No", null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    public void btnSearch_click(View view){
        lts_laySearch.setVisibility(View.VISIBLE);
    }
    /**
     * Finds a transformer or consumer by matching the typed value inside marker snippets and then
     * selects it. The first match in hash-map order wins, and the camera zooms to level 20 on it.
     */
    public void btnSearchItm_click(View view){
        if(lts_spnSearchItm.getSelectedItem().toString().equals("Transformer")){
            for (Map.Entry<Marker, GeoLocationHT> entry : mHashMapHT.entrySet()) {
                Marker key=entry.getKey();
                // The colons on both sides make the match exact; for example value 12 builds
                // "hl:12:", which does not match a snippet holding "hl:123:".
                if(key.getSnippet().contains("hl:"+lts_edtSearchVal.getText().toString()+":")){
                    if(selectedXmr!=null) selectedXmr.setDeactive();
                    if(selectedLoc!=null) selectedLoc.setDeactive();
                    selectedLoc=null;
                    selectedCons=null;
                    selectedXmr=mHashMapHT.get(key);
                    selectedXmr.setActiveXmr();
                    LatLng latLng = new LatLng(selectedXmr.getCurPos().latitude,selectedXmr.getCurPos().longitude);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 20.0f);
                    mMap.animateCamera(cameraUpdate);
                    lts_edtSearchVal.setText("");
                    lts_laySearch.setVisibility(View.GONE);
                    return;
                }
            }
            // After a miss the method falls through to the shared reset at the end, which clears
            // the field and hides the search bar.
            Toast.makeText(this,"No Record Found for ",Toast.LENGTH_LONG).show();
        }else  if(lts_spnSearchItm.getSelectedItem().toString().equals("Consumer")){
            for (Map.Entry<Marker, GeoLocationCONSLT> entry : mHashMapCons.entrySet()) {
                Marker key=entry.getKey();
                // Consumer search follows the same pattern with the "lc:" prefix, then selects the
                // consumer's pole (if any) and its transformer, as a consumer marker click does.
                if(key.getSnippet().contains("lc:"+lts_edtSearchVal.getText().toString()+":")){

                    if(selectedLoc!=null) selectedLoc.setDeactive();
                    if(selectedXmr!=null) selectedXmr.setDeactive();

                    selectedCons=mHashMapCons.get(key);

                    if(selectedCons.getLtLocation()!=null){
                        selectedLoc=selectedCons.getLtLocation()  ;
                        selectedLoc.setActive();
                    }else{
                        selectedLoc=null;
                    }
                    selectedXmr=selectedCons.getXmr();
                    selectedXmr.setActiveXmr();

                    if(selectedLoc!=null) selectedLoc.setActive();
                    drawTmpLine();

                    LatLng latLng = new LatLng(selectedCons.getCurPos().latitude,selectedCons.getCurPos().longitude);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 20.0f);
                    mMap.animateCamera(cameraUpdate);
                    lts_edtSearchVal.setText("");
                    lts_laySearch.setVisibility(View.GONE);
                    return;
                }
            }
            Toast.makeText(this,"No Record Found for ",Toast.LENGTH_LONG).show();
        }
        lts_edtSearchVal.setText("");
        lts_laySearch.setVisibility(View.GONE);
    }
    public void btnCancleSearch_click(View view){
        lts_edtSearchVal.setText("");
        lts_laySearch.setVisibility(View.GONE);
    }



    @Override
    public void onLocationChanged(Location location) {
        if(flagLocationUpdate){
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 20.0f);
            mMap.animateCamera(cameraUpdate);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public boolean onMarkerClick(final Marker marker) {

        if(marker.getTag()!=null && marker.getTag().toString().equals("xmer")) {
            if(selectedXmr!=null){
                selectedXmr.setDeactive();
            }
            if(selectedLoc!=null){
                selectedLoc.setDeactive();
            }
            if(selectedCons!=null){
                selectedCons.setDeactive();
            }
            selectedLoc=null;
            selectedCons=null;
            // Choosing a transformer clears any pole and consumer, so the next new pole starts a
            // fresh circuit.
            selectedXmr=mHashMapHT.get(marker);
            selectedXmr.setActiveXmr();

            drawTmpLine();

        }else if(marker.getTag()!=null && marker.getTag().toString().equals("htloc")) {

        }else if(marker.getTag()!=null && marker.getTag().toString().equals("ltloc")) {
            if(selectedLoc!=null){
                selectedLoc.setDeactive();
            }
            if(selectedXmr!=null){
                selectedXmr.setDeactive();
            }
            if(selectedCons!=null){
                selectedCons.setDeactive();
            }
            selectedCons=null;
            // A pole brings its own transformer into the selection, which the add, info and search
            // code rely on.
            selectedLoc=mHashMap.get(marker);
            selectedXmr=selectedLoc.getXmr();

            selectedXmr.setActiveXmr();
            selectedLoc.setActive();

            drawTmpLine();

        }else if(marker.getTag()!=null && marker.getTag().toString().equals("ltcons")) {
            if(selectedLoc!=null){
                selectedLoc.setDeactive();
            }
            if(selectedXmr!=null){
                selectedXmr.setDeactive();
            }
            // A consumer selects its pole when it has one, and always its transformer, then
            // centres on the consumer and opens its details dialog.
            selectedCons=mHashMapCons.get(marker);


            if(selectedCons.getLtLocation()!=null){
                selectedLoc=selectedCons.getLtLocation();
                selectedLoc.setActive();
            }else{
                selectedLoc=null;
            }

            selectedXmr=selectedCons.getXmr();

            selectedXmr.setActiveXmr();

            if(selectedLoc!=null) selectedLoc.setActive();

            drawTmpLine();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedCons.getCurPos().latitude,  selectedCons.getCurPos().longitude), 20.0f);
            mMap.animateCamera(cameraUpdate);

            infoConsumer();

        }



        // Returning true consumes the click, so the map does not apply its default marker
        // behaviour of centring and opening an info window.
        return true;

    }

    @Override
    public void onCameraMove(){
        drawTmpLine();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.lts_spnLocType || view.getId() == R.id.lts_spnLocType) {
            lts_layOptBody.removeAllViews();
            SurveyFieldsSingleton.getInstance(this).drawFormLTLine(lts_layOptBody,lts_spnLocType.getSelectedItem().toString());
        }else if(parent.getTag()!=null && parent.getTag().equals("line_type")) {
            try{
                // Sub-fields for the previously chosen line type are removed first, so that
                // switching types does not stack several sets of fields.
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ohcn_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ohcn_type");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ohcb_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ohcb_type");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ugc_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBody, "ugc_type");
            }catch (Exception e){

            }
            SurveyFieldsSingleton.getInstance(this).drawFormLTLine(lts_layOptBody,parent.getSelectedItem().toString().trim());
            // In edit mode the redrawn fields are filled from the attributes stored on the
            // selected pole.
            if(lts_txtMode.getText().equals("Edit LT Location")) SurveyFieldsSingleton.getInstance(this).setSpnnerBulk(lts_layOptBody,selectedLoc.getAttrib());
        }else if(parent.getTag()!=null && parent.getTag().equals("lt_service_line_type")) {
            try{
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ohcn_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ohcn_type");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ohcb_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ohcb_type");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ugc_phase");
                SurveyFieldsSingleton.getInstance(this).removeViewByTagname(lts_layOptBodyCons, "ugc_type");
            }catch (Exception e){

            }
            SurveyFieldsSingleton.getInstance(this).drawFormLTCons(lts_layOptBodyCons,parent.getSelectedItem().toString().trim());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Binds views and reads the intent extras. The activity is also registered as the listener
     * that SurveyFieldsSingleton holds, which is how onItemSelected receives changes from the form
     * spinners.
     */
    private void initControl(){
        lts_layOpt=(LinearLayout) findViewById(R.id.lts_layOpt);
        lts_layCtrl=(LinearLayout) findViewById(R.id.lts_layCtrl);
        lts_layOptBody=(LinearLayout) findViewById(R.id.lts_layOptBody);
        lts_layCons=(LinearLayout) findViewById(R.id.lts_layCons);
        lts_layOptBodyCons=(LinearLayout) findViewById(R.id.lts_layOptBodyCons);
        lts_laySearch=(LinearLayout) findViewById(R.id.lts_laySearch);

        lts_btnSave=(Button) findViewById(R.id.lts_btnSave);
        lts_btnUpdate=(Button) findViewById(R.id.lts_btnUpdate);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        feederId=getIntent().getStringExtra("feederId");
        username=getIntent().getStringExtra("username");
        office=getIntent().getStringExtra("office");
        design=getIntent().getStringExtra("design");
        lts_txtLenTmpLine =(TextView) findViewById(R.id.lts_txtLenTmpLine);
        lts_spnLocType=(Spinner) findViewById(R.id.lts_spnLocType);
        lts_spnSearchItm=(Spinner) findViewById(R.id.lts_spnSearchItm);

        lts_txtMode=(TextView) findViewById(R.id.lts_txtMode);
        lts_txtCircuit=(TextView) findViewById(R.id.lts_txtCircuit);

        lts_edtConsNo=(EditText) findViewById(R.id.lts_edtConsNo);
        lts_edtSearchVal=(EditText) findViewById(R.id.lts_edtSearchVal);

        lts_edtConsNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard when the consumer-number field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(lts_edtConsNo.getApplicationWindowToken(),0);
                }
            }
        });


        lts_spnLocType.setOnItemSelectedListener(this);
        SurveyFieldsSingleton.getInstance(this);
        SurveyFieldsSingleton.spinerItemChangeListner=this;
    }

    /**
     * Draws the stored HT network from root location "1" and moves the camera to it at zoom 19. A
     * feeder with no root draws nothing. The selection is cleared at the end, so the root
     * transformer is not left selected.
     */
    private void loadDBLocationHT(){
        HashMap<String,HashMap<String, String>> locationList=db.getAllGeoLocationHT(feederId);
        if(locationList.get("1")==null) return;
        selectedXmr=drawGeoLocationHT(locationList,"1",null,'s');
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedXmr.getCurPos(), 19.0f);
        mMap.animateCamera(cameraUpdate);
        selectedXmr=null;
    }
    /**
     * Builds an HT location and then recurses depth-first into each of the eight directions whose
     * next location number exists in locationList. Each location also loads its underground route
     * points for the same eight directions.
     */
    private GeoLocationHT drawGeoLocationHT(HashMap<String,HashMap<String, String>> locationList,String locNoStr,GeoLocationHT pLoc,char direction){

        GeoLocationHT g=null;
        Boolean isTcOnly=true;
        // With no parent, the root entry "1" is used whatever locNoStr holds.
        if(pLoc==null){

            g=new GeoLocationHT(this,null,username,mMap,mHashMapHT,locationList.get("1"),'s',isTcOnly);
            String sides="stabcdef";
            for(int i=0;i<sides.length();i++){
                loadRPointHTUG(feederId,g.getLocNoStr(),""+ sides.charAt(i),g);
            }
        }else{
            if(locationList.get(locNoStr)!=null) {
                g=new GeoLocationHT(this, pLoc, username, mMap, mHashMapHT, locationList.get(locNoStr), direction,isTcOnly);
                String sides="stabcdef";
                for(int i=0;i<sides.length();i++){
                    loadRPointHTUG(feederId,g.getLocNoStr(),""+ sides.charAt(i),g);
                }
            }
        }

        // The recursion is entered only after checking that the key exists, so g is set on every
        // recursive call.
        if(locationList.get(g.getNextVal('s'))!=null) drawGeoLocationHT(locationList,g.getNextVal('s'),g,'s');
        if(locationList.get(g.getNextVal('t'))!=null) drawGeoLocationHT(locationList,g.getNextVal('t'),g,'t');
        if(locationList.get(g.getNextVal('a'))!=null) drawGeoLocationHT(locationList,g.getNextVal('a'),g,'a');
        if(locationList.get(g.getNextVal('b'))!=null) drawGeoLocationHT(locationList,g.getNextVal('b'),g,'b');
        if(locationList.get(g.getNextVal('c'))!=null) drawGeoLocationHT(locationList,g.getNextVal('c'),g,'c');
        if(locationList.get(g.getNextVal('d'))!=null) drawGeoLocationHT(locationList,g.getNextVal('d'),g,'d');
        if(locationList.get(g.getNextVal('e'))!=null) drawGeoLocationHT(locationList,g.getNextVal('e'),g,'e');
        if(locationList.get(g.getNextVal('f'))!=null) drawGeoLocationHT(locationList,g.getNextVal('f'),g,'f');


        return g;

    }

    /**
     * Creates underground route points for one HT location and direction in key order 1, 2, 3 and
     * so on, each chained to the point before it. The loop stops at the first missing key, so
     * points after a gap in the numbering are not drawn.
     */
    private void loadRPointHTUG(String feederId,String locationNoStr,String direction,GeoLocationHT prvHtLoc){

        HashMap<Integer,HashMap<String,String>> rPointListHTUG=db.getAllRPointHTUG(feederId,locationNoStr,direction);
        if(rPointListHTUG.size()<1) return;
        GeoLocationRPointHTUG locationRP=null;
        for(int i=1;rPointListHTUG.containsKey(i);i++){
            HashMap<String,String> rp=rPointListHTUG.get(i);
            locationRP = new GeoLocationRPointHTUG(this,locationRP,prvHtLoc,username,mMap,mHashMapRP,rp,direction,true);
        }
    }

    /**
     * Draws the stored LT circuits for every transformer-type HT location, trying circuit numbers
     * 1 to 10. Circuits without a root pole "1" are skipped.
     */
    private void loadDBLocationLT(){


        for (Map.Entry<Marker, GeoLocationHT> entry : mHashMapHT.entrySet()) {
            GeoLocationHT htLoc=entry.getValue();

            if(htLoc.getLocType().equals("Transformer") || htLoc.getLocType().equals("RMU with TC")) {

                for(int cir=1;cir<=10;cir++){


                    HashMap<String,HashMap<String, String>> locationList=db.getAllGeoLocationLT(feederId,htLoc.getLocNoStr(),""+cir);
                    if(locationList.size()<=0 || locationList.get("1")==null) continue;

                    // The camera pans to every circuit root in turn, ending on the last at zoom
                    // 17. After loading, selectedLoc holds that last root, with its transformer.
                    selectedLoc=drawGeoLocationLT(locationList,"1",null,htLoc,'s');
                    selectedXmr=htLoc;
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedLoc.getCurPos(), 17.0f);
                    mMap.animateCamera(cameraUpdate);


                }
            }
        }
    }
    /**
     * Builds an LT pole linked to its transformer and parent, then recurses depth-first through
     * the s, t and a directions whose next pole number exists.
     */
    private GeoLocationLT drawGeoLocationLT(HashMap<String,HashMap<String, String>> locationList,String locNoStr,GeoLocationLT pLoc,GeoLocationHT xmr,char direction){

        GeoLocationLT g=null;
        if(pLoc==null){
            g=new GeoLocationLT(this,xmr,null,username,mMap,mHashMap,locationList.get("1"),'s');
        }else{
            if(locationList.get(locNoStr)!=null) {
                g=new GeoLocationLT(this,xmr,pLoc, username, mMap, mHashMap, locationList.get(locNoStr), direction);
            }
        }


        if(locationList.get(g.getNextVal('s'))!=null) drawGeoLocationLT(locationList,g.getNextVal('s'),g,xmr,'s');
        if(locationList.get(g.getNextVal('t'))!=null) drawGeoLocationLT(locationList,g.getNextVal('t'),g,xmr,'t');
        if(locationList.get(g.getNextVal('a'))!=null) drawGeoLocationLT(locationList,g.getNextVal('a'),g,xmr,'a');

        return g;

    }



    /**
     * Draws stored consumers in two passes. The first pass places consumers attached directly to a
     * transformer, with a null pole. The second pass places those attached to each LT pole, looked
     * up by transformer, circuit and pole number. This needs the LT poles to be drawn already.
     */
    private void loadDBLocationLTCons(){
        for (Map.Entry<Marker, GeoLocationHT> entry : mHashMapHT.entrySet()) {
            GeoLocationHT htLoc=entry.getValue();
            if(htLoc.getLocType().equals("Transformer") || htLoc.getLocType().equals("RMU with TC")){
                HashMap<String,HashMap<String, String>> consList=db.loadLTConsumer(feederId,htLoc.getLocNoStr());
                for (Map.Entry<String, HashMap<String, String>> entryCons : consList.entrySet()) {
                    selectedCons=new GeoLocationCONSLT(this,username,mMap,htLoc,null,mHashMapCons ,entryCons.getValue());
                }
            }
        }

        for (Map.Entry<Marker, GeoLocationLT> entry : mHashMap.entrySet()) {
            HashMap<String,HashMap<String, String>> consList=db.loadLTConsumer(feederId,entry.getValue().getXmr().getLocNoStr(),entry.getValue().getCircuitNo()+"",entry.getValue().getLocNoStr());
            for (Map.Entry<String, HashMap<String, String>> entryCons : consList.entrySet()) {
                selectedCons=new GeoLocationCONSLT(this,username,mMap,entry.getValue().getXmr(),entry.getValue(),mHashMapCons ,entryCons.getValue());
            }
        }
    }

    /**
     * Draws the dashed yellow guide from the selected pole to the camera target, or from the
     * selected transformer when no pole applies, and writes its length. For example, 42.567 metres
     * is shown as "42.57 Mtr"; Locale.US keeps the decimal point that the add handlers parse back.
     */
    public void drawTmpLine(){

        if(mHashMap.size()>0 && selectedLoc!=null){
            lts_txtLenTmpLine.setVisibility(View.VISIBLE);

            if(tmpDistLine!=null) tmpDistLine.remove();
            tmpDistLine=mMap.addPolyline((new PolylineOptions())
                    .add(selectedLoc.getCurPos(), mMap.getCameraPosition().target)
                    .width(3)
                    .zIndex(1)
                    .pattern(Arrays.asList(new Gap(20), new Dash(20)))
                    .color(Color.YELLOW));

            double distance= LTSurveyActivity.getDistance(selectedLoc.getCurPos().latitude,selectedLoc.getCurPos().longitude,mMap.getCameraPosition().target.latitude,mMap.getCameraPosition().target.longitude);
            lts_txtLenTmpLine.setText( String.format(Locale.US,"%.2f Mtr",distance));


        }else if(selectedXmr!=null){
            lts_txtLenTmpLine.setVisibility(View.VISIBLE);

            if(tmpDistLine!=null) tmpDistLine.remove();
            tmpDistLine=mMap.addPolyline((new PolylineOptions())
                    .add(selectedXmr.getCurPos(), mMap.getCameraPosition().target)
                    .width(3)
                    .zIndex(1)
                    .pattern(Arrays.asList(new Gap(20), new Dash(20)))
                    .color(Color.YELLOW));

            double distance= LTSurveyActivity.getDistance(selectedXmr.getCurPos().latitude,selectedXmr.getCurPos().longitude,mMap.getCameraPosition().target.latitude,mMap.getCameraPosition().target.longitude);
            lts_txtLenTmpLine.setText(String.format(Locale.US,"%.2f Mtr",distance));
        }
    }
    /**
     * Hides the length label and removes the current guide line, if there is one.
     */
    public void removeTmpLine(){
        lts_txtLenTmpLine.setVisibility(View.GONE);
        if(tmpDistLine!=null) tmpDistLine.remove();
    }

    /**
     * Shows the selected consumer's details. A Delete button appears only when the consumer has no
     * server id. The third button depends on the "varified" attribute: sharing for verified
     * consumers, or a number correction for unverified ones when the user holds one of three
     * roles.
     */
    public void infoConsumer(){
        String msg=selectedCons.getAttribHTML();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
        alertDialogBuilder.setTitle("Consumer No : \n"+selectedCons.getConsNumber() );

        alertDialogBuilder.setMessage(Html.fromHtml(msg));

        db.getSelectedFeeder();
        if(selectedCons.getServerId()==null || selectedCons.getServerId().isEmpty()){
            alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LTSurveyActivity.this);
                    alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
                    alertDialogBuilder.setTitle("Confirm Delete : "+selectedCons.getConsNumber());
                    alertDialogBuilder.setMessage("Do you want to delete Consumer ?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the consumer that is selected when Yes is pressed, removing
                            // its map entry and then its location.
                            mHashMapCons.remove(selectedCons.getObjMarker()).removeLocation();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

        }
        alertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                // Do nothing.
            }
        });

        try {

            // getBoolean throws JSONException when "varified" is missing or not a boolean; the
            // catch below skips the extra button and the dialog is still shown.
            if (selectedCons.getAttrib().getBoolean("varified")) {

                alertDialogBuilder.setNegativeButton("Whatsapp Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String sharText="";
                        // A missing attribute stops the text at that field; the share still goes
                        // out with the lines built so far.
                        try {
                            sharText+="\n*Consumer No :* "+selectedCons.getConsNumber();
                            sharText+="\n*Name :* "+selectedCons.getAttrib().getString("consumername");
                            sharText+="\n*Address :* "+selectedCons.getAttrib().getString("address");
                            sharText+="\n*Category :* "+selectedCons.getAttrib().getString("category");
                            sharText+="\n*Load :* "+selectedCons.getAttrib().getString("load")+" (KW/HP)";
                            sharText+="\n*Meter NO :* "+selectedCons.getAttrib().getString("consumer_mtrno");
                            sharText+="\n*Feeder Name :* "+selectedCons.getAttrib().getString("feedername");
                            sharText+="\n*Feeder Code :* "+selectedCons.getAttrib().getString("feedercode");
                            sharText+="\n*Consumption :* "+selectedCons.getAttrib().getString("consumption")+" (Avg)";
                            // The last line is a maps directions link to the consumer's position,
                            // followed by the consumer number.
                            sharText+="\n\n"+ " https://maps.google.com/maps?daddr="+selectedCons.getCurPos().latitude + "," +selectedCons.getCurPos().longitude + "('"+selectedCons.getConsNumber()+"')";

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/html");
                        // The send intent is limited to one package and wrapped in a chooser.
                        sharingIntent.setPackage("com.whatsapp");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LT Consumer Detail");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharText);
                        startActivity(Intent.createChooser(sharingIntent, "Share LT Consumer"));
                    }
                });
            }else if(selectedCons.getAttrib().getBoolean("varified") == false && (design.trim().equals("Deputy Engineer") || design.trim().equals("Junior Engineer") || design.trim().equals("Vidyut Sahayak (Junior Engineer)")) ){
                alertDialogBuilder.setNegativeButton("Update Valid Number", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LTSurveyActivity.this);
                        builder.setTitle("Enter Valid Consumer No (Incorrect No : "+selectedCons.getConsNumber()+")");

                        // The input is limited to 11 digits, the same length that updateLTConsSVR
                        // requires.
                        InputFilter[] fArray = new InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(11);

                        // Set up the input
                        final EditText input = new EditText(LTSurveyActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setFilters(fArray);
                        builder.setView(input);

                        // Set up the buttons
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Records which consumer is being corrected before the request is
                                // sent, because the request reads it from this field.
                                ltConsUndrUpdt=selectedCons;
                                updateLTConsSVR(input.getText().toString());
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                });
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getContext().setTheme(R.style.myAlertDialogStyle);
        alertDialog.show();



    }

    /**
     * Sends a number correction to the server as a GET request with the old and new numbers,
     * feeder, server id and surveyor appended to a base URL held in a string resource. Any length
     * other than 11 is refused with a toast before the request is sent.
     */
    public void updateLTConsSVR(final String newConNo){
        if(newConNo.length()!=11){
            Toast.makeText(this,"Enter Valid 11 Digit Consumer No.",Toast.LENGTH_LONG).show();
        }else{
            // Each request keeps the consumer it was started for, as a later correction can
            // replace ltConsUndrUpdt before this response arrives.
            final GeoLocationCONSLT ltCons=this.ltConsUndrUpdt;
            String url=getApplication().getString(R.string.updtCons);

            url+="old_cns_no="+this.ltConsUndrUpdt.getConsNumber();
            url+="&new_cns_no="+newConNo;
            url+="&feederid="+this.feederId;
            url+="&serverid="+this.ltConsUndrUpdt.getServerId();
            url+="&surveyor="+this.username;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try{
                                JSONObject obj = new JSONObject(response);
                                // The update is applied only when the response has "error" set to
                                // false. A response without that key, but with "msg", only shows
                                // the message.
                                if(obj.has("error") && !obj.getBoolean("error")){
                                    // The server's consumer details are merged into the consumer's
                                    // existing attribute object and saved locally under the number
                                    // the server returned.
                                    JSONObject newAttrib=ltCons.getAttrib();
                                    newAttrib.put("varified",true);
                                    newAttrib.put("consumername",obj.getString("consumername"));
                                    newAttrib.put("address",obj.getString("address"));
                                    newAttrib.put("load",obj.getString("load"));
                                    newAttrib.put("consumer_mtrno",obj.getString("consumer_mtrno"));
                                    newAttrib.put("feedername",obj.getString("feedername"));
                                    newAttrib.put("consumption",obj.getString("consumption"));
                                    newAttrib.put("feedercode",obj.getString("feedercode"));
                                    newAttrib.put("category",obj.getString("category"));
                                    newAttrib.put("poutmsgsrv",obj.getString("msg"));

                                    // Consumers on a pole are stored with circuit and pole number;
                                    // those attached directly to a transformer use the shorter
                                    // overload.
                                    if(ltCons.getLtLocation()!=null){
                                        db.updateLTConsumer(feederId,ltCons.getXmr().getLocNoStr(),ltCons.getCircuitNo(),ltCons.getLtLocation().getLocNoStr(),ltCons.getConsNumber(),obj.getString("consumerno"),newAttrib.toString());
                                    }else{
                                        db.updateLTConsumer(feederId,ltCons.getXmr().getLocNoStr(),ltCons.getConsNumber(),obj.getString("consumerno"),newAttrib.toString());
                                    }
                                    // The marker icon and the displayed number change only after
                                    // the local database update.
                                    ltCons.setValidateIcon();
                                    ltCons.setConsNumber(newConNo);
                                }else if(obj.has("msg")){
                                    Toast.makeText(LTSurveyActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(LTSurveyActivity.this, "Error in Responce", Toast.LENGTH_LONG).show();
                            }
                            // Cleared on every response path, so a finished request leaves no
                            // consumer marked as being corrected.
                            ltConsUndrUpdt=null;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(LTSurveyActivity.this, "Error in Responce", Toast.LENGTH_LONG).show();
                            ltConsUndrUpdt=null;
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
    }

    /**
     * Selects the first adapter item whose text equals value, without animation. If nothing
     * matches, the current selection is kept.
     */
    public void setSpnner(Spinner spnr,String value){
        SpinnerAdapter adapter = spnr.getAdapter();
        if(spnr==null || spnr.getAdapter()==null ||  spnr.getAdapter().isEmpty()) return;
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).toString().equals(value)) {
                spnr.setSelection(position,false);
                return;
            }
        }
    }


}
