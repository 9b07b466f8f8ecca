/*
 * Models one HT consumer on a Google map as a marker joined by a red line to its parent
 * GeoLocationHT location. One constructor creates a new point and inserts its row through
 * DBHelper, reporting the outcome in a toast. The other rebuilds a point from a stored row passed
 * as a string map, and turns its line green when the row already carries a server id. Both tag the
 * marker "htcons" with a snippet of the form "hc:<number>:" and register the object in the
 * caller's marker map, so a tapped marker can be resolved back to it. removeLocation undoes the
 * map drawing and deletes the row.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationCONSHT {
    private LatLng curPos; //current object position
    private String consNumber; //consumer number
    private Context context;
    private String lineType;
    private Marker objMarker;
    private Polyline objPolyline; //connect two points
    private LatLng prevPos; // previous LatLong
    private GeoLocationHT htLocation;
    private String feederID = null;
    private String serverId = null; // For On-Server Reference
    private String username = null;
    private JSONObject attrib = null; // consumer Attribute
    private DBHelper dbObj;

    //for new items
    public GeoLocationCONSHT(Context context, LatLng loc, GoogleMap map, GeoLocationHT htLocation, HashMap<Marker, GeoLocationCONSHT> mHashMap, String feederID, String consNumber, JSONObject attrib, String username) {
        this.context = context;
        this.curPos = loc;
        this.feederID = feederID;
        this.htLocation = htLocation;
        this.consNumber = consNumber;
        this.attrib = attrib;
        // The line's start point is copied from the parent once, here, and nothing in this class
        // moves it afterwards.
        this.prevPos = htLocation.getCurPos();
        this.username = username;
        this.objMarker = map.addMarker(new MarkerOptions()
                .position(curPos)
                .title("HT Consumer")
                .icon(getIcon()));
        objMarker.setTag("htcons");
        objMarker.setSnippet("hc:" + consNumber + ":");
        // Red at width 5 marks a point not yet sent. setServerSynch switches it to green at width
        // 8.
        this.objPolyline = map.addPolyline(new PolylineOptions().add(prevPos, curPos).width(5).zIndex(1).color(Color.RED));

        dbObj = DBHelper.getInstance(context);


        // The row is linked to its parent through the parent's location number string, and the
        // last argument is passed as null.
        if (dbObj.insertHTConsumer(consNumber, this.curPos, feederID, htLocation.getLocNoStr(), null)) {
            Toast.makeText(context, "New Consumer Added on CTPT: " + consNumber, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Failed to Inserted in DB", Toast.LENGTH_LONG).show();
        }
        // Registration happens whether or not the insert succeeded, so a failed insert still
        // leaves a live, tappable marker.
        mHashMap.put(objMarker, this);
    }

    //for items from database
    public GeoLocationCONSHT(Context context, String username, GoogleMap map, GeoLocationHT htLocation, HashMap<Marker, GeoLocationCONSHT> mHashMap, HashMap<String, String> hashmap) {
        this.context = context;
        // Both coordinates must be present and numeric. Otherwise parseDouble throws and no object
        // is built.
        this.curPos = new LatLng(Double.parseDouble(hashmap.get("latitude")), Double.parseDouble(hashmap.get("longitude")));
        this.feederID = hashmap.get("feederid");
        this.htLocation = htLocation;
        this.serverId = hashmap.get("serverid");
        this.consNumber = hashmap.get("con_num");
        try{
            // A missing or malformed "attribute" leaves attrib null. getDBObject then puts null,
            // which drops the "attribute" key from the result.
            this.attrib = new JSONObject(hashmap.get("attribute"));
        }catch (Exception e){

        }
        this.prevPos = htLocation.getCurPos();
        this.username = username;
        this.objMarker = map.addMarker(new MarkerOptions()
                .position(curPos)
                .title("HT Consumer")
                .icon(getIcon()));
        objMarker.setTag("htcons");
        objMarker.setSnippet("hc:" + consNumber + ":");
        this.objPolyline = map.addPolyline(new PolylineOptions().add(prevPos, curPos).width(5).zIndex(1).color(Color.RED));

        // line for items that have been sent to server
        if(this.serverId!=null && !this.serverId.isEmpty()) {
            setServerSynch();
        }
        // dbObj must be set before removeLocation can run, because that method deletes through it.
        dbObj = DBHelper.getInstance(context);
        mHashMap.put(objMarker, this);
    }

    public BitmapDescriptor getIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.marker_consumer);
    }

    /**
     * Builds the record used for sending, with coordinates as strings: latitude 23.5 becomes
     * "23.5". A JSONException is only printed, and the partly filled object is still returned.
     */
    public JSONObject getDBObject() {
        JSONObject dbObjJson = new JSONObject();
        try {
            dbObjJson.put("consumerno", this.consNumber);
            dbObjJson.put("latitude", "" + this.curPos.latitude);
            dbObjJson.put("longitude", "" + this.curPos.longitude);
            dbObjJson.put("feederid", this.feederID);
            dbObjJson.put("xmrnostr",this.htLocation.getLocNoStr());
            dbObjJson.put("attribute", attrib);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dbObjJson;
    }

    /**
     * The HTML popup for this type lists only the consumer number.
     */
    public String getAttribHTML(){
        String atrb="";
        atrb+="<font color='#8e8e8e' style='width:20px'>Consumer No</font>:<b style='color:#606363;'>"+this.consNumber+"</b><br>";
        return atrb;
    }

    public GeoLocationHT getHtLocation() {
        return htLocation;
    }

    /**
     * The row is deleted by feeder id and consumer number, matching what was inserted or loaded.
     */
    public void removeLocation() {
        this.objMarker.remove();
        this.objPolyline.remove();
        // DB Removal
        dbObj.deleteHTConsumer(this.feederID,this.consNumber);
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
     * The null check guards against a call made before the constructor has drawn the line.
     */
    public void setServerSynch(){
        if(this.objPolyline != null){
            this.objPolyline.setWidth(8);
            this.objPolyline.setColor(Color.GREEN);
        }
    }

}
