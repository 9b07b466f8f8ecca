/*
 * Models one LT consumer on a Google map as a marker joined by a line to its parent. The parent is
 * an LT pole (GeoLocationLT) when one is given, and otherwise a transformer (GeoLocationHT). Both
 * constructors resolve the transformer through the pole when there is one. Both choose the marker
 * icon from the "varified" attribute, draw a red line, and dash it when the service line is
 * underground. The first constructor inserts a new row, while the second rebuilds a stored row and
 * turns its line green once it has a server id. getAttribHTML builds the popup text from attrib
 * together with the form definitions held in SurveyFieldsSingleton. removeLocation takes the
 * marker and line off the map and deletes the row.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationCONSLT {
    private LatLng curPos;
    private String consNumber;
    private Context context;
    private String lineType;
    private Marker objMarker;
    private Polyline objPolyline;
    private LatLng prevPos;
    private String circuitNo;
    private GeoLocationHT xmr;
    private GeoLocationLT ltLocation;
    private String feederID = null;
    private String serverId = null;
    private String username = null;
    private JSONObject attrib = null;
    private DBHelper dbObj;

    //for new items
    public GeoLocationCONSLT(Context context, LatLng loc, GoogleMap map, GeoLocationHT xmr, GeoLocationLT ltLocation, HashMap<Marker, GeoLocationCONSLT> mHashMap,String feederID, String consNumber, JSONObject attrib, String username) {
        this.context = context;
        this.curPos = loc;
        this.feederID = feederID;
        // When a pole is given, the xmr argument is ignored and the transformer comes from the
        // pole. The circuit number is kept as text, so circuit 3 becomes "3".
        if(ltLocation!=null){
            this.ltLocation = ltLocation;
            this.circuitNo = ltLocation.getCircuitNo()+"";
            this.xmr = ltLocation.getXmr();
        }else{
            this.xmr= xmr;
        }
        this.consNumber = consNumber;
        this.attrib = attrib;
        // The line starts at the pole if there is one, otherwise at the transformer. With neither,
        // prevPos stays null.
        if(ltLocation!=null){
            this.prevPos = ltLocation.getCurPos();
        }else if(xmr!=null){
            this.prevPos = xmr.getCurPos();
        }

        this.username = username;
        this.objMarker = map.addMarker(new MarkerOptions()
                .position(curPos)
                .title("LT Consumer")
                .icon(getIcon()));
        objMarker.setTag("ltcons");
        objMarker.setSnippet("lc:"+consNumber+":");
        // Red at width 5 marks a consumer not yet sent. setServerSynch changes it to green at
        // width 8.
        this.objPolyline = map.addPolyline(new PolylineOptions().add(prevPos,curPos).width(5).zIndex(1).color(Color.RED));

        // Check for Underground Lines
        try{
            // Only the exact value "Underground" switches to a pattern of a 25-pixel dash, a
            // 2-pixel gap, a dot and another 2-pixel gap. A missing key throws JSONException and
            // leaves the line solid.
            if(this.attrib.getString("lt_service_line_type").equals("Underground")){
                this.objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25),new Gap(2),new Dot(),new Gap(2)));
            }
        }catch (JSONException e){
            // do nothing
        }

        dbObj = DBHelper.getInstance(context);
        if(ltLocation!=null){
            // The pole branch stores the transformer location, circuit and pole location. The
            // transformer branch below passes null for circuit and pole. With neither parent,
            // nothing is inserted and no toast shows, but the marker is still registered.
            if(dbObj.insertLTConsumer(consNumber,curPos,feederID,ltLocation.getXmr().getLocNoStr(),ltLocation.getCircuitNo()+"",ltLocation.getLocNoStr(),null,attrib.toString())){
                Toast.makeText(context, "New Consumer Added on LT Pole: " + consNumber, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "Failed to Inserted in DB", Toast.LENGTH_LONG).show();
            }
        }else if(xmr!=null) {
            if (dbObj.insertLTConsumer(consNumber, curPos, feederID, xmr.getLocNoStr(), null, null,null, attrib.toString())) {
                Toast.makeText(context, "New Consumer Added on TC : " + consNumber, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Failed to Inserted in DB", Toast.LENGTH_LONG).show();
            }
        }
        // Registration happens even when the insert failed or was skipped, so the marker still
        // resolves to this object.
        mHashMap.put(objMarker,this);
    }

    //for items from database
    public GeoLocationCONSLT(Context context,String username, GoogleMap map, GeoLocationHT xmr, GeoLocationLT ltLocation, HashMap<Marker, GeoLocationCONSLT> mHashMap, HashMap<String, String> hashmap) {
        this.context = context;
        // Both coordinates must be present and numeric, or parseDouble throws before anything is
        // drawn.
        this.curPos = new LatLng(Double.parseDouble(hashmap.get("latitude")), Double.parseDouble(hashmap.get("longitude")));
        this.feederID = hashmap.get("feederid");
        if(ltLocation!=null){
            this.ltLocation = ltLocation;
            this.circuitNo = ltLocation.getCircuitNo()+"";
            this.xmr = ltLocation.getXmr();
        }else{
            this.xmr= xmr;
        }
        // The server id is what setServerSynch keys on further down. Null or empty means the row
        // has not been sent.
        this.serverId = hashmap.get("serverid");
        this.consNumber = hashmap.get("con_num");
        try{
            // If the stored text is not valid JSON, attrib is left empty, so the icon and pattern
            // steps below fall back to the plain marker and line.
            this.attrib = new JSONObject(hashmap.get("attribute"));
        }catch (Exception e){
            this.attrib = new JSONObject();
        }
        if(ltLocation!=null){
            this.prevPos = ltLocation.getCurPos();
        }else if(xmr!=null){
            this.prevPos = xmr.getCurPos();
        }
        this.username = username;
        this.objMarker = map.addMarker(new MarkerOptions()
                .position(curPos)
                .title("LT Consumer")
                .icon(getIcon()));
        objMarker.setTag("ltcons");
        objMarker.setSnippet("lc:"+consNumber+":");
        this.objPolyline = map.addPolyline(new PolylineOptions().add(prevPos,curPos).width(5).zIndex(1).color(Color.RED));
        // Check for Underground Lines
        try{
            if(this.attrib.getString("lt_service_line_type").equals("Underground")){
                this.objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25),new Gap(2),new Dot(),new Gap(2)));
            }
        }catch (JSONException e){
            // do nothing
        }

        // line for items that have been sent to server
        if(this.serverId!=null && !this.serverId.isEmpty()) {
            setServerSynch();
        }

        // dbObj is needed by removeLocation.
        dbObj = DBHelper.getInstance(context);
        mHashMap.put(objMarker,this);

    }

    /**
     * Recomputes the icon from the current attributes, the same way setValidateIcon does.
     */
    public void setDeactive() {
        objMarker.setIcon(getIcon());
    }

    /**
     * A "varified" value of true, or the string "true", gives the verified icon, and false gives
     * the unverified one. A missing or non-boolean value falls back to the plain consumer icon.
     */
    public BitmapDescriptor getIcon(){
        try{
            if(attrib.getBoolean("varified"))
                return BitmapDescriptorFactory.fromResource(R.drawable.marker_consumer_v);
            else
                return BitmapDescriptorFactory.fromResource(R.drawable.marker_consumer_iv);
        }catch (JSONException e){
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_consumer);
        }
    }

    /**
     * The transformer's location number is always sent, even for a consumer hung on a pole, so xmr
     * must be non-null here. Coordinates are written as strings, for example "72.58".
     */
    public JSONObject getDBObject() {
        JSONObject dbObjJson = new JSONObject();
        try {
            dbObjJson.put("consumerno", this.consNumber);
            dbObjJson.put("latitude", "" + this.curPos.latitude);
            dbObjJson.put("longitude", "" + this.curPos.longitude);
            dbObjJson.put("feederid", this.feederID);
            dbObjJson.put("xmrnostr", this.xmr.getLocNoStr());
            dbObjJson.put("attribute", attrib);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dbObjJson;
    }

    /**
     * Returns the live attribute object rather than a copy, so changes made through it affect the
     * icon and the popup.
     */
    public JSONObject getAttrib(){
        return attrib;
    }

    /**
     * A verified consumer gets eight detail lines. An unverified one gets only the message stored
     * under "poutmsgsrv". A missing key stops this first block at that point, and the lines
     * already appended are kept.
     */
    public String getAttribHTML(){
        String atrb="";
        try {
            if(attrib.getBoolean("varified")) {
                atrb+="<font color='#8e8e8e' style='width:20px'>Name </font>:<b style='color:#606363;'>"+this.attrib.getString("consumername")+"</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Address </font>:<b style='color:#606363;'>"+this.attrib.getString("address")+"</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Category </font>:<b style='color:#606363;'>"+this.attrib.getString("category")+"</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Load </font>:<b style='color:#606363;'>"+this.attrib.getString("load")+" (KW/HP)</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Meter NO </font>:<b style='color:#606363;'>"+this.attrib.getString("consumer_mtrno")+"</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Consumption </font>:<b style='color:#606363;'>"+this.attrib.getString("consumption")+" (Avg)</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Feeder Name </font>:<b style='color:#606363;'>"+this.attrib.getString("feedername")+" (LT Billing)</b><br>";
                atrb+="<font color='#8e8e8e' style='width:20px'>Feeder Code </font>:<b style='color:#606363;'>"+this.attrib.getString("feedercode")+"</b><br>";
            }else{
                atrb+="<font color='#8e8e8e' style='width:20px'>Error </font>:<b style='color:#606363;'>"+this.attrib.getString("poutmsgsrv")+"</b><br>";
            }
        }catch (Exception e){

        }

        try {
            // APPEND Top Attribute List
            JSONArray jArr = SurveyFieldsSingleton.formFieldJson.getJSONObject("LT Consumer").getJSONArray("Service Line Type");
            for(int i=0;i<jArr.length();i++){
                JSONObject formItm = jArr.getJSONObject(i);
                atrb += "<font color='#8e8e8e' style='width:20px'>" + formItm.getString("lbl") + "</font>:<b style='color:#606363;'>" + this.attrib.getString(formItm.getString("tag")) + "</b><br>";
            }

            // APPEND attributes of the selected service line type
            JSONArray jArrLine;
            // The consumer's own service line type names the second array. For example,
            // "Underground" reads formFieldJson["LT Consumer"]["Underground"].
            jArrLine = SurveyFieldsSingleton.formFieldJson.getJSONObject("LT Consumer").getJSONArray(this.attrib.getString("lt_service_line_type"));
            for(int i=0;i<jArrLine.length();i++){
                JSONObject formItmLine = jArrLine.getJSONObject(i);
                atrb += "<font color='#8e8e8e' style='width:20px'>" + formItmLine.getString("lbl") + "</font>:<b style='color:#606363;'>" + this.attrib.getString(formItmLine.getString("tag")) + "</b><br>";
            }
        }catch (Exception e){

        }
        return atrb;
    }

    public GeoLocationLT getLtLocation() {
        return ltLocation;
    }

    /**
     * The delete is keyed by feeder id, transformer location number and consumer number, so it
     * depends on xmr having been resolved.
     */
    public void removeLocation() {
        this.objMarker.remove();
        this.objPolyline.remove();
        // From Database
        dbObj.deleteLTConsumer(this.feederID, this.xmr.getLocNoStr(),this.consNumber);
    }

    /**
     * The field and the marker snippet change; the database row is updated by the caller.
     */
    public void setConsNumber(String consNumber) {
        this.consNumber = consNumber;
        objMarker.setSnippet("lc:"+consNumber+":");
    }

    public String getCircuitNo() {
        return circuitNo;
    }

    public GeoLocationHT getXmr() {
        return xmr;
    }

    public LatLng getCurPos() {
        return curPos;
    }

    public String getConsNumber() {
        return consNumber;
    }

    public Marker getObjMarker() {
        return objMarker;
    }

    public String getServerId() {
        return this.serverId;
    }

    /**
     * The null check covers a call made before the line exists.
     */
    public void setServerSynch(){
        if(this.objPolyline != null){
            this.objPolyline.setWidth(8);
            this.objPolyline.setColor(Color.GREEN);
        }
    }

    /**
     * Call this after "varified" changes in attrib, so that the marker shows the matching icon.
     */
    public void setValidateIcon(){
        objMarker.setIcon(getIcon());
    }

}
