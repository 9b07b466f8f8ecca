/*
 * Models one low-tension survey point on a Google map as a node in a tree rooted at a
 * GeoLocationHT transformer point. Each node holds a marker, a polyline back to its parent (or to
 * the transformer), a DB row and up to three children kept in straight, tap and A-tap slots. The
 * slot a child takes decides its location number string, which getNextVal derives from the
 * parent's number. The first constructor creates and inserts a new point, the second rebuilds one
 * from a stored row without inserting. Both register the marker in a caller-owned map so a marker
 * can be resolved back to its node.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationLT {
    /**
     * prevLoc is the parent node, null for the first point of a circuit; the three next* fields
     * are the child slots the constructors fill and removeLocation clears.
     */
    private GeoLocationLT prevLoc=null,nextStrLoc=null,nextTapLoc=null,nextATapLoc=null;
    /**
     * locNoStr is a path-like number such as "3|2A": plain digits on the main run, with "|"
     * starting each tap level.
     */
    private String locNoStr,feederID=null,serverId=null,locType=null,username=null,nextLocNoStr=null;
    /**
     * Shared by every point in one circuit: the first point takes it from the transformer's
     * counter and each child copies its parent's value.
     */
    private int circuitNo;
    private LatLng curPos, prevPos;
    private Marker objMarker;
    private Polyline objPolyline;
    /**
     * The transformer node this circuit hangs off; it supplies the start position of a first
     * point's line, the circuit counter and part of the DB key.
     */
    private GeoLocationHT xmr;
    private JSONObject attrib=null;
    private DBHelper dbObj;
    private Context context;

    /**
     * Creates a brand-new point, so the row is inserted here; attrib must be non-null because its
     * toString is stored.
     */
    public GeoLocationLT(Context context,LatLng loc, GoogleMap mObj, GeoLocationLT prevLoc, GeoLocationHT xmr, HashMap<Marker,GeoLocationLT> mHashMap, String feederID, String locType, JSONObject attrib, String username) {
        this.curPos=loc;
        this.feederID=feederID;
        this.xmr=xmr;
        this.attrib=attrib;
        this.locType=locType;
        this.username=username;
        objMarker=mObj.addMarker(new MarkerOptions().position(curPos).title(locType).icon(getIcon()));
        objMarker.setTag("ltloc");
        // A point with no parent starts a new circuit: it is numbered "1" and consumes the
        // transformer's next circuit number, so two first points under one transformer get e.g. 4
        // and 5.
        if(prevLoc==null){
            this.locNoStr="1";
            this.circuitNo=xmr.nextCircuitNo;
            xmr.nextCircuitNo++;
            prevPos=xmr.getCurPos();
        }else {
            prevPos=prevLoc.curPos;
            this.prevLoc=prevLoc;
        }
        objPolyline=mObj.addPolyline((new PolylineOptions()).add(this.prevPos,this.curPos).width(5).zIndex(1).color(Color.RED));
        // A missing "line_type" throws JSONException, which is swallowed, leaving the default
        // solid red line.
        try {
            if(attrib.getString("line_type").equals("Underground")){
                objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25), new Gap(2), new Dot(), new Gap(2)));
            }
        } catch (JSONException e){       }

        // Slots are filled in fixed order: the first child of a parent is the straight run, the
        // second a tap, the third an A-tap. With parent "2" that gives "3", "2|1" and "2|1A".
        if(prevLoc!=null){
            circuitNo=prevLoc.circuitNo;
            if(this.prevLoc.nextStrLoc ==null){
                this.prevLoc.nextStrLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'s');
            }else if(this.prevLoc.nextTapLoc==null){
                this.prevLoc.nextTapLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'t');
            }else if(this.prevLoc.nextATapLoc==null){
                this.prevLoc.nextATapLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'a');
            }
        }

        this.context=context;
        dbObj=DBHelper.getInstance(context);
        // The row key is feeder, transformer number, circuit and location number, the same four
        // values setAttrib and removeLocation use.
        if(dbObj.insertGeoLocationLT(locNoStr,loc,locType,feederID,xmr.getLocNoStr(),""+this.circuitNo,null,attrib.toString())){
            Toast.makeText(context,"New Location Created : "+locNoStr+"("+locType+") Circuit : "+circuitNo,Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(context,"Failed to Inserted in DB",Toast.LENGTH_LONG).show();
        }

        // The marker maps back to this node, which is how a tapped marker is resolved to its
        // point.
        mHashMap.put(objMarker,this);
    }

    /**
     * Restores a point from a stored row whose keys (latitude, longitude, locationnostr, feederid,
     * circuitno, serverid, loctype, attribute) must be present; latitude, longitude and circuitno
     * are parsed and throw on bad text.
     */
    public GeoLocationLT(Context context,GeoLocationHT xmr,GeoLocationLT prevLoc,String username, GoogleMap mObj,HashMap<Marker,GeoLocationLT> mHashMap,HashMap<String, String> locDetails,char isStrTapATap){
        this.curPos=new LatLng(Double.parseDouble(locDetails.get("latitude")),Double.parseDouble(locDetails.get("longitude")));
        this.locNoStr=locDetails.get("locationnostr");
        this.feederID=locDetails.get("feederid");
        this.xmr=xmr;
        this.circuitNo=Integer.parseInt(locDetails.get("circuitno"));
        this.serverId=locDetails.get("serverid");
        this.locType=locDetails.get("loctype");
        this.username=username;
        this.context=context;

        objMarker=mObj.addMarker(new MarkerOptions().position(curPos).title(locType).icon(getIcon()));
        objMarker.setTag("ltloc");

        // An unreadable or absent attribute string becomes an empty object, so later getString
        // calls fail softly instead of leaving attrib null.
        try {
            this.attrib=new JSONObject(locDetails.get("attribute"));
        }catch (Exception e){
            this.attrib=new JSONObject();
        }

        // Restoring a first point raises the transformer counter past this circuit, e.g. stored
        // circuit 3 sets nextCircuitNo to 4, so new circuits don't reuse the number.
        if(prevLoc==null){
            this.locNoStr="1";
            xmr.nextCircuitNo=this.circuitNo+1;
            prevPos=xmr.getCurPos();
        }else {
            prevPos=prevLoc.curPos;
            this.prevLoc=prevLoc;
        }
        objPolyline=mObj.addPolyline((new PolylineOptions()).add(this.prevPos,this.curPos).width(5).zIndex(1).color(Color.RED));
        try {
            if(attrib.getString("line_type").equals("Underground")){
                objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25), new Gap(2), new Dot(), new Gap(2)));
            }
        } catch (JSONException e){       }

        // This replaces the stored locNoStr. The caller's direction picks the slot, so the number
        // matches the stored row even when an earlier sibling was deleted.
        if(prevLoc!=null){
            circuitNo=prevLoc.circuitNo;
            if(isStrTapATap=='s'){
                this.prevLoc.nextStrLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'s');
            }else if(isStrTapATap=='t'){
                this.prevLoc.nextTapLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'t');
            }else if(isStrTapATap=='a'){
                this.prevLoc.nextATapLoc=this;
                this.locNoStr=getNextVal(prevLoc.getLocNoStr(),'a');
            }
        }

        // A stored server id means the row was already uploaded, so the line is drawn in the
        // synced style at once.
        if(this.serverId !=null && !this.serverId.equals("")){
            setServerSynch();
        }
        mHashMap.put(objMarker,this);
        // dbObj is set only here, after setup, so nothing earlier in this constructor may touch
        // the database.
        dbObj=DBHelper.getInstance(context);
    }

    /**
     * Reads the stored row rather than the in-memory fields, so the upload reflects what was last
     * saved.
     */
    public void saveLocationToServer() {
        JSONObject dbData=null;
        try {
            dbData=dbObj.getDBObjectLT(locNoStr,feederID,xmr.getLocNoStr(),""+circuitNo);
            dbData.put("username",username);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole row travels as URL-encoded JSON in the query string of a GET request.
        String url=context.getString(R.string.serverAPI)+"easysurvey_saveLTLocation?data=";
        try {
            url+= URLEncoder.encode(dbData.toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        StringRequest stringRequest=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(context,response,Toast.LENGTH_LONG).show();
                // The reply must be JSON with feederID, xmrNoStr, circuitno, locationNoStr and
                // locationID; the returned id is written to the row and the line turns synced. A
                // non-JSON reply is only toasted.
                try {
                    JSONObject obj=new JSONObject(response);
                    dbObj.updateGeoLocationLT(obj.getString("feederID"),obj.getString("xmrNoStr"),obj.getString("circuitno"),obj.getString("locationNoStr"),obj.getString("locationID"));
                    setServerSynch();
                } catch (JSONException e) {}
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,error.toString(),Toast.LENGTH_LONG).show();
            }
        }){
            // Returns an empty map, so nothing is sent besides the query string.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Shows the highlight drawable; setDeactive restores the type-specific icon from getIcon.
     */
    public void setActive(){
        this.objMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin_e));
    }

    public void setDeactive(){
        this.objMarker.setIcon(getIcon());
    }

    /**
     * Synced lines are drawn green and 8 wide against the initial red and 5 wide; the null check
     * guards a node whose polyline was never made.
     */
    public void setServerSynch(){
        if(objPolyline !=null) {
            objPolyline.setWidth(8);
            objPolyline.setColor(Color.GREEN);
        }
    }

    public String getLocNoStr(){
        return locNoStr;
    }

    /**
     * True while any of the three child slots is free, i.e. another child can still be attached.
     */
    public boolean isTapPossible() {
        if(nextATapLoc==null || nextTapLoc==null || nextStrLoc ==null){
            return true;
        }
        return false;
    }

    public Marker getObjMarker(){
        return objMarker;
    }

    public Polyline getObjPolyline() {
        return objPolyline;
    }

    public GeoLocationLT getPrevLoc() {
        return prevLoc;
    }

    public String getLocType() {
        return locType;
    }

    public void setLocType(String locType) {
        this.locType = locType;
    }

    public String getServerId() {
        return serverId;
    }

    public LatLng getCurPos() {
        return curPos;
    }

    public void setCurPos(LatLng curPos) {
        this.curPos = curPos;
    }

    public int getCircuitNo() {
        return circuitNo;
    }

    public GeoLocationHT getXmr() {
        return xmr;
    }

    public JSONObject getAttrib() {
        return attrib;
    }

    /**
     * Builds an HTML label/value list from the "LT Line Survey" form definition: first the fields
     * for this point's type, then those for its line type. Any exception (missing form, field or
     * value) stops the loop and returns the HTML built so far, possibly empty.
     */
    public String getAttribHTML(){
        String atrb="";
        try {
            JSONObject ltLineSurvey = SurveyFieldsSingleton.formFieldJson.getJSONObject("LT Line Survey");
            JSONArray jArr = ltLineSurvey.getJSONArray(locType);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject formItm = jArr.getJSONObject(i);

                atrb += "<font color='#8e8e8e' style='width:20px'>" + formItm.getString("lbl") + "</font>:<b style='color:#606363;'>" + attrib.getString(formItm.getString("tag")) + "</b><br>";

            }
            ltLineSurvey = SurveyFieldsSingleton.formFieldJson.getJSONObject("LT Line Survey");
            JSONArray jArrLine = ltLineSurvey.getJSONArray(attrib.getString("line_type"));

            for (int i = 0; i < jArrLine.length(); i++) {
                JSONObject formItmLine = jArrLine.getJSONObject(i);
                atrb+="<font color='#8e8e8e' style='width:20px'>"+formItmLine.getString("lbl")+"</font>:<b style='color:#606363;'>"+attrib.getString(formItmLine.getString("tag"))+"</b><br>";
            }

        } catch (Exception e) {}

        return atrb;
    }

    /**
     * Replaces the attributes and writes them to the existing row at once, keyed the same way the
     * row was inserted.
     */
    public void setAttrib(JSONObject attrib) {
        this.attrib = attrib;
        dbObj.updateGeoLocationLT(feederID,xmr.getLocNoStr(),""+circuitNo,locNoStr,locType,this.attrib.toString());
    }

    // 's' continues the current branch, 't' starts a tap branch ("|1"), 'a' starts an A-tap branch ("|1A")
    public String getNextVal(char c){
        // Same rules as the two-argument overload, applied to this point's own number.
        String num=locNoStr;
        if(c=='s'){
            if(num.contains("|")){
                int no=num.lastIndexOf('|')+1;
                String lastPrt=num.substring(no);
                if (lastPrt.contains("A")){
                    return num.substring(0,no)+(Integer.parseInt(lastPrt.replace("A",""))+1)+"A";
                }else {
                    return num.substring(0,no)+(Integer.parseInt(lastPrt)+1);
                }
            }else {
                return ""+(Integer.parseInt(num)+1);
            }
        }else if(c=='t'){
            return num+"|1";
        }else if(c=='a'){
            return num+"|1A";
        }
        return "";
    }

    /**
     * 's' raises the last segment by one, keeping an "A" suffix: "5" gives "6", "5|2" gives "5|3",
     * "5|2A" gives "5|3A", "1|2|4" gives "1|2|5". 't' and 'a' append "|1" or "|1A"; any other char
     * gives "". The last segment must be numeric apart from "A", or parseInt throws.
     */
    public String getNextVal(String num,char c){
        if(c=='s'){
            if(num.contains("|")){
                int no=num.lastIndexOf('|')+1;
                String lastPrt=num.substring(no);
                if (lastPrt.contains("A")){
                    return num.substring(0,no)+(Integer.parseInt(lastPrt.replace("A",""))+1)+"A";
                }else {
                    return num.substring(0,no)+(Integer.parseInt(lastPrt)+1);
                }
            }else {
                return ""+(Integer.parseInt(num)+1);
            }
        }else if(c=='t'){
            return num+"|1";
        }else if(c=='a'){
            return num+"|1A";
        }
        return "";
    }

    /**
     * True when none of the three child slots is filled.
     */
    public boolean isEndPole(){
        if(nextStrLoc==null && nextTapLoc==null && nextATapLoc==null){
            return true;
        }
        return false;
    }

    /**
     * Clears only this point's marker, line (for a first point, the one from the transformer), DB
     * row and its slot in the parent. Its children keep their links and stay on the map.
     */
    public void removeLocation() {
        objMarker.remove();
        objPolyline.remove();
        dbObj.deleteGeoLocationLT(feederID,xmr.getLocNoStr(),""+circuitNo,locNoStr);
        // The parent slot is matched by identity, so only the slot that holds this object is
        // cleared and the parent can take a new child there.
        if(prevLoc!=null && prevLoc.nextStrLoc==this){
            prevLoc.nextStrLoc=null;
        }else if(prevLoc!=null && prevLoc.nextTapLoc==this){
            prevLoc.nextTapLoc=null;
        }else if(prevLoc!=null && prevLoc.nextATapLoc==this){
            prevLoc.nextATapLoc=null;
        }
    }

    /**
     * Fuse and Switch share one drawable, and any type not named here, including plain poles, gets
     * the pole icon.
     */
    public BitmapDescriptor getIcon(){
        if(locType.equals("Gentry")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_gentry);
        }else if(locType.equals("Transformer")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_transformer);
        }else if(locType.equals("Fuse")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_ltfuse);
        }else if(locType.equals("Switch")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_ltfuse);
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_ltpole);
        }
    }

    /**
     * Uses the same key names the restoring constructor reads, storing coordinates as strings and
     * attributes as a nested object; it carries no circuit number or server id.
     */
    public JSONObject getDBObject(){
        JSONObject dbObj=new JSONObject();
        try {
            dbObj.put("locationnostr",this.locNoStr);
            dbObj.put("loctype",this.locType);
            dbObj.put("latitude",""+this.curPos.latitude);
            dbObj.put("longitude",""+this.curPos.longitude);
            dbObj.put("feederid",this.feederID);
            dbObj.put("attribute",this.attrib);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dbObj;
    }
}
