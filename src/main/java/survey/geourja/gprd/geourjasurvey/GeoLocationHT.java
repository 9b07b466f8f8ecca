/*
 * Models one surveyed point of a high-tension line on a Google Map. Each instance owns a marker,
 * an optional segment drawn back to its predecessor, and a row in the local database reached
 * through DBHelper. Points form a tree: prevLoc points back, and eight branch slots (straight,
 * tap, and taps 'a' to 'f') point forward, each to either another location or a chain of
 * GeoLocationRPointHTUG route points. Location numbers come from the parent's number through
 * getNextVal, so "3" continues straight as "4" and branches as "3|1" or "3|1A". A location is
 * either created from a new point and inserted into the database, or rebuilt from stored data;
 * saveLocationToServer uploads it, and a successful reply calls setServerSynch to recolour its
 * segment green.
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

public class GeoLocationHT {

    /**
     * Marker position of this location, which is also the end point of objPolyline.
     */
    private LatLng curPos;
    /**
     * Segment from prevPos to curPos; it stays null for a location without a predecessor, and
     * getLength returns 0.0 in that case.
     */
    private Polyline objPolyline;
    private Marker objMarker;
    private String locNoStr;
    /**
     * Set only when a constructor gets no predecessor; removeLocation uses it to skip the missing
     * polyline.
     */
    private Boolean isFirst = false;
    /**
     * Start of the drawn segment: the parent's position, or the last route point on the branch
     * when route points lie between the parent and this location.
     */
    private LatLng prevPos;

    /**
     * Forward links to child locations, one per branch slot; constructors fill a slot on the
     * parent, and removeLocation clears the parent's slot that refers to this object.
     */
    GeoLocationHT prevLoc = null,
            nextStrLoc = null,
            nextTapLoc = null,
            nextATapLoc = null,
            nextBTapLoc = null,
            nextCTapLoc = null,
            nextDTapLoc = null,
            nextETapLoc = null,
            nextFTapLoc = null;

    /**
     * Route-point counterparts of the child links; the first constructor treats a slot as taken
     * when either the location link or the route-point link of that slot is set.
     */
    GeoLocationRPointHTUG prevRP = null,
            nextStrRP = null,
            nextTapRP = null,
            nextATapRP = null,
            nextBTapRP = null,
            nextCTapRP = null,
            nextDTapRP = null,
            nextETapRP = null,
            nextFTapRP = null;

    private DBHelper dbObj;
    private String feederID = null;
    private String serverId = null;
    private String locType = null;
    private String username = null;
    private String nextLocNoStr = null;
    private Context context;
    int nextCircuitNo = 1;
    private JSONObject attrib = null;
    /**
     * Running line length in metres from the feeder's first location, built by adding getLength()
     * to the cumulative value of the predecessor or of the last route point.
     */
    double cumulativeLength = 0;

    /**
     * Creates a location from a newly placed point: it adds the marker, claims a branch slot on
     * the parent, derives the number and lengths, inserts the database row and registers the
     * marker in mMarkersHashMap so a tapped marker can be resolved to this object; attrib must not
     * be null because its toString() is stored.
     */
    public GeoLocationHT(Context context, LatLng loc, GeoLocationHT prevPoint, GoogleMap gmap, HashMap<Marker, GeoLocationHT> mMarkersHashMap, String feederID, String locType, JSONObject attrib, String username, GeoLocationRPointHTUG prevRP) {
        this.curPos = loc;
        this.feederID = feederID;
        this.attrib = attrib;
        this.locType = locType;
        this.username = username;

        // getIcon reads locType and attrib, so both are assigned before the marker is built.
        objMarker = gmap.addMarker(new MarkerOptions().position(curPos).title(locType).icon(getIcon()));

        if (prevPoint != null) {
            // When a route point precedes this location, the segment starts at that route point
            // and the running length continues from its cumulative value instead of the parent's.
            if (prevRP != null) {
                prevPos = prevRP.getCurPos();
                // objPolyline is still null here, so this sum adds 0.0; the assignment after the
                // polyline is drawn replaces it.
                cumulativeLength = prevRP.cumulativeLength + getLength();
            } else {
                prevPos = prevPoint.curPos;
                cumulativeLength = prevPoint.cumulativeLength + getLength();
            }
            this.prevLoc = prevPoint;
            objPolyline = gmap.addPolyline(new PolylineOptions().add(prevPos, curPos).width(5).zIndex(1).color(Color.RED));
            // the segment length is only known once the polyline exists
            if (prevRP != null) {
                cumulativeLength = prevRP.cumulativeLength + getLength();
            } else {
                cumulativeLength = prevPoint.cumulativeLength + getLength();
            }
            try {
                // A missing "line_type" key throws JSONException, which is ignored, so the segment
                // stays solid.
                if (this.attrib.getString("line_type").equals("Underground")) {
                    objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25), new Gap(2), new Dot(), new Gap(2)));
                }
            } catch (JSONException e) {
            }
            // Slots are tried in order: straight, tap, then 'a' to 'f', and the first slot with
            // both links null is taken; for example, parent "5" with its straight slot taken gives
            // this location "5|1". If all eight are taken, the parent gets no link and locNoStr
            // stays null.
            if (prevRP == null) {
                if (this.prevLoc.nextStrLoc == null && this.prevLoc.nextStrRP == null) {
                    this.prevLoc.nextStrLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 's');
                } else if (this.prevLoc.nextTapLoc == null && this.prevLoc.nextTapRP == null) {
                    this.prevLoc.nextTapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 't');
                } else if (this.prevLoc.nextATapLoc == null && this.prevLoc.nextATapRP == null) {
                    this.prevLoc.nextATapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'a');
                } else if (this.prevLoc.nextBTapLoc == null && this.prevLoc.nextBTapRP == null) {
                    this.prevLoc.nextBTapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'b');
                } else if (this.prevLoc.nextCTapLoc == null && this.prevLoc.nextCTapRP == null) {
                    this.prevLoc.nextCTapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'c');
                } else if (this.prevLoc.nextDTapLoc == null && this.prevLoc.nextDTapRP == null) {
                    this.prevLoc.nextDTapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'd');
                } else if (this.prevLoc.nextETapLoc == null && this.prevLoc.nextETapRP == null) {
                    this.prevLoc.nextETapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'e');
                } else if (this.prevLoc.nextFTapLoc == null && this.prevLoc.nextFTapRP == null) {
                    this.prevLoc.nextFTapLoc = this;
                    this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'f');
                }
            } else {
                // With a route point in between, the branch letter comes from the route point's
                // direction, and no slot on the parent is assigned here.
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), prevRP.getDirection());
            }
        } else {
            this.isFirst = true;
            // A location without a predecessor is always numbered "1" and has no segment, so its
            // cumulativeLength stays 0.
            this.locNoStr = "1";
        }
        // The snippet carries the number and type in colon-separated form, e.g.
        // "hl:5|1:Transformer:".
        this.objMarker.setSnippet("hl:" + locNoStr + ":"+locType+":");
        this.context = context;
        this.dbObj = DBHelper.getInstance(context);
        // A failed insert only shows a toast; the object, its marker and its map entry are still
        // created.
        if (this.dbObj.insertGeoLocationHT(this.locNoStr, loc, this.locType, this.feederID, null, attrib.toString())) {
            Toast.makeText(context, "New Location Created : " + locNoStr+"("+ locType +")", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Failed to Inserted in DB", Toast.LENGTH_LONG).show();
        }
        mMarkersHashMap.put(this.objMarker, this);
    }

    /**
     * Rebuilds a location from stored data. serverData must hold "latitude" and "longitude" as
     * decimal strings; a missing or malformed value throws. An unreadable "attribute" gives an
     * empty attrib.
     */
    public GeoLocationHT(Context context, GeoLocationHT prevPoint, String username, GoogleMap gmap, HashMap<Marker, GeoLocationHT> mMarkersHashMap, HashMap<String, String> serverData, char locatonDir) {
        // The parsed latitude and longitude become curPos before the icon and segment are built.
        this.curPos = new LatLng(Double.parseDouble(serverData.get("latitude")), Double.parseDouble(serverData.get("longitude")));
        // The stored number is kept only for a location without a predecessor; when prevPoint is
        // given, it is replaced below by the number derived from the parent and locatonDir.
        this.locNoStr = serverData.get("locationnostr");
        this.feederID = serverData.get("feederid");
        this.serverId = serverData.get("serverid");
        this.locType = serverData.get("loctype");
        this.username = username;
        this.context = context;
        try {
            // Any failure to parse the stored attribute string, including a null value, falls back
            // to an empty object so getIcon and getAttribHTML can still read it.
            this.attrib = new JSONObject(serverData.get("attribute"));
        } catch (Exception ex) {
            this.attrib = new JSONObject();
        }
        objMarker = gmap.addMarker(new MarkerOptions().position(curPos).title(serverData.get("loctype")).icon(getIcon()));

        // Set before the number is re-derived, so the snippet shows the stored locationnostr.
        this.objMarker.setSnippet("hl:" + locNoStr + ":"+locType+":");
        this.dbObj = DBHelper.getInstance(context);
        if (prevPoint != null) {
            GeoLocationRPointHTUG t = null;
            this.prevLoc = prevPoint;
            this.prevPos = prevPoint.curPos;
            // The caller picks the slot through locatonDir, and the slot is assigned even if it
            // already holds a link; a character other than 's', 't' or 'a' to 'f' links nothing
            // and keeps the stored number.
            if (locatonDir == 's') {
                this.prevLoc.nextStrLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 's');
                // When the parent's branch in this direction begins with route points, the segment
                // starts at the last one, found by getLastRP.
                if (prevPoint.nextStrRP != null) {
                    t = prevLoc.getLastRP('s');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 't') {
                this.prevLoc.nextTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 't');
                if (prevPoint.nextTapRP != null) {
                    t = prevLoc.getLastRP('t');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'a') {
                this.prevLoc.nextATapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'a');
                if (prevPoint.nextATapRP != null) {
                    t = prevLoc.getLastRP('a');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'b') {
                this.prevLoc.nextBTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'b');
                if (prevPoint.nextBTapRP != null) {
                    t = prevLoc.getLastRP('b');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'c') {
                this.prevLoc.nextCTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'c');
                if (prevPoint.nextCTapRP != null) {
                    t = prevLoc.getLastRP('c');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'd') {
                this.prevLoc.nextDTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'd');
                if (prevPoint.nextDTapRP != null) {
                    t = prevLoc.getLastRP('d');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'e') {
                this.prevLoc.nextETapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'e');
                if (prevPoint.nextETapRP != null) {
                    t = prevLoc.getLastRP('e');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            } else if (locatonDir == 'f') {
                this.prevLoc.nextFTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'f');
                if (prevPoint.nextFTapRP != null) {
                    t = prevLoc.getLastRP('f');
                    this.prevPos = t.getCurPos();
                    this.cumulativeLength = t.cumulativeLength + getLength();
                }
            }
            // Drawn only after the branch is chosen, because prevPos may have moved to a route
            // point.
            objPolyline = gmap.addPolyline(new PolylineOptions().add(prevPos, curPos).width(5).zIndex(1).color(Color.RED));
            // Recomputed here because the earlier sums ran while objPolyline was null; without a
            // route point, this is the only place cumulativeLength gets set.
            if (t != null) {
                this.cumulativeLength = t.cumulativeLength + getLength();
            } else {
                this.cumulativeLength = prevPoint.cumulativeLength + getLength();
            }
            try {
                if (this.attrib.getString("line_type").equals("Underground")) {
                    this.objPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(25), new Gap(2), new Dot(), new Gap(2)));
                }
            } catch (JSONException e) {
            }
            // A non-empty stored serverid means the location was already uploaded, so its segment
            // is shown green right away.
            if (this.serverId != null && !this.serverId.isEmpty()) {
                setServerSynch();
            }
        } else {
            this.isFirst = true;
        }
        mMarkersHashMap.put(this.objMarker, this);
    }

    /**
     * Rebuilds a location for a transformer view: it uses getIconXmr, tags the marker "xmer" or
     * "htloc", draws a yellow gap-dash segment of width 8, and computes no cumulative length or
     * sync colour; if the attribute fails to parse, attrib stays null.
     */
    public GeoLocationHT(Context context, GeoLocationHT prevPoint, String username, GoogleMap gmap, HashMap<Marker, GeoLocationHT> mMarkersHashMap, HashMap<String, String> serverData, char locatonDir, Boolean isTcOnly) {
        this.curPos = new LatLng(Double.parseDouble(serverData.get("latitude")), Double.parseDouble(serverData.get("longitude")));

        this.locNoStr = serverData.get("locationnostr");
        this.feederID = serverData.get("feederid");
        this.serverId = serverData.get("serverid");
        this.locType = serverData.get("loctype");
        this.username = username;
        this.context = context;
        try {
            this.attrib = new JSONObject(serverData.get("attribute"));
        } catch (Exception ex) {
        }
        objMarker = gmap.addMarker(new MarkerOptions().position(curPos).title(serverData.get("loctype")).icon(getIconXmr()));

        this.objMarker.setSnippet("hl:" + locNoStr + ":"+locType+":");
        // serverData must hold "loctype", since equals is called on it directly.
        if ((serverData.get("loctype").equals("Transformer")) || (serverData.get("loctype").equals("RMU with TC"))) {
            this.objMarker.setTag("xmer");
        } else {
            this.objMarker.setTag("htloc");
        }
        this.dbObj = DBHelper.getInstance(context);
        if (prevPoint != null) {
            this.prevLoc = prevPoint;
            this.prevPos = prevPoint.curPos;
            if (locatonDir == 's') {
                this.prevLoc.nextStrLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 's');
                if (prevPoint.nextStrRP != null) {
                    // As in the other rebuild constructor, the segment starts at the branch's last
                    // route point when the parent has one in this direction.
                    this.prevPos=prevLoc.getLastRP('s').getCurPos();
                }
            } else if (locatonDir == 't') {
                this.prevLoc.nextTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 't');
                if (prevPoint.nextTapRP != null) {
                    this.prevPos=prevLoc.getLastRP('t').getCurPos();
                }
            } else if (locatonDir == 'a') {
                this.prevLoc.nextATapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'a');
                if (prevPoint.nextATapRP != null) {
                    this.prevPos=prevLoc.getLastRP('a').getCurPos();
                }
            } else if (locatonDir == 'b') {
                this.prevLoc.nextBTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'b');
                if (prevPoint.nextBTapRP != null) {
                    this.prevPos=prevLoc.getLastRP('b').getCurPos();
                }
            } else if (locatonDir == 'c') {
                this.prevLoc.nextCTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'c');
                if (prevPoint.nextCTapRP != null) {
                    this.prevPos=prevLoc.getLastRP('c').getCurPos();
                }
            } else if (locatonDir == 'd') {
                this.prevLoc.nextDTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'd');
                if (prevPoint.nextDTapRP != null) {
                    this.prevPos=prevLoc.getLastRP('d').getCurPos();
                }
            } else if (locatonDir == 'e') {
                this.prevLoc.nextETapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'e');
                if (prevPoint.nextETapRP != null) {
                    this.prevPos=prevLoc.getLastRP('e').getCurPos();
                }
            } else if (locatonDir == 'f') {
                this.prevLoc.nextFTapLoc = this;
                this.locNoStr = getNextVal(prevPoint.getLocNoStr(), 'f');
                if (prevPoint.nextFTapRP != null) {
                    this.prevPos=prevLoc.getLastRP('f').getCurPos();
                }
            }
            objPolyline = gmap.addPolyline(new PolylineOptions().add(prevPos, curPos).width(8).pattern(Arrays.<PatternItem>asList(new Gap(8), new Dash(20)))
                    .zIndex(1).color(Color.YELLOW));
            // Only locations with a predecessor are put into mMarkersHashMap; a root's marker is
            // drawn but not registered.
            mMarkersHashMap.put(this.objMarker, this);
        }else{
            this.isFirst=true;
        }
    }

    /**
     * Uploads this location's database row plus the username as URL-encoded JSON in the query
     * string of a GET request on the shared Volley queue; the reply is handled later in the
     * listeners, and context and dbObj must already be set, which every constructor does.
     */
    public void saveLocationToServer() {
        JSONObject dbData = null;
        try {
            // The row is looked up by locNoStr and feederID, so both must still match the values
            // it was inserted with.
            dbData = this.dbObj.getDBObjectHT(this.locNoStr, this.feederID);
            dbData.put("username", this.username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All data travels in the URL; Volley uses getParams only to build bodies for POST and
        // PUT, so the empty map below adds nothing to this GET.
        String url = context.getString(R.string.serverAPI) + "easysurvey_saveHTLocation?data=";
        try {
            url += URLEncoder.encode(dbData.toString(), "utf-8");
        } catch (UnsupportedEncodingException ex) {
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // On success the server-assigned locationID is written back to the
                            // local row and to this location, and the segment turns green.
                            if (!obj.getBoolean("error")) {
                                dbObj.updateGeoLocationHT(obj.getString("feederID"), obj.getString("locationNoStr"), obj.getString("locationID"));
                                serverId = obj.getString("locationID");
                                setServerSynch();
                            } else {
                                // A server-reported failure only shows its "msg"; serverId stays
                                // unchanged and the segment keeps its colour.
                                Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or lacks one of the expected keys, is
                            // shown raw.
                            Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only shown as a toast; nothing here retries
                        // the upload.
                        Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    public void setActive() {
        // Every type gets the same active pin; setDeactive restores the type-specific icon through
        // getIcon.
        this.objMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin_e));
    }

    public void setActiveXmr() {
        // Only Transformer and RMU with TC have active icons; other types keep their current icon.
        if (this.locType.equals("Transformer")) {
            this.objMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_transformer_active));
        } else if (this.locType.equals("RMU with TC")) {
            this.objMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_rmu_active));
        }
    }

    public void setDeactive() {
        this.objMarker.setIcon(getIcon());
    }

    /**
     * Picks the head of the route-point chain for the given direction, then follows getNextRP to
     * its tail; callers check that the matching route-point link exists first, because with no
     * head tmp stays null when the loop starts.
     */
    public GeoLocationRPointHTUG getLastRP(char direction) {
        GeoLocationRPointHTUG tmp = null;
        if ((direction == 's') && nextStrRP != null) {
            tmp = nextStrRP;
        }
        if ((direction == 't') && (nextTapRP != null)) {
            tmp = nextTapRP;
        }
        if ((direction == 'a') && (nextATapLoc != null)) {
            tmp = nextATapRP;
        }
        if ((direction == 'b') && (nextBTapLoc != null)) {
            tmp = nextBTapRP;
        }
        if ((direction == 'c') && (nextCTapRP != null)) {
            tmp = nextCTapRP;
        }
        if ((direction == 'd') && (nextDTapRP != null)) {
            tmp = nextDTapRP;
        }
        if ((direction == 'e') && (nextETapRP != null)) {
            tmp = nextETapRP;
        }
        if ((direction == 'f') && (nextFTapRP != null)) {
            tmp = nextFTapRP;
        }
        // The tail route point is where the next location's segment starts, and its
        // cumulativeLength is the base for that location's running length.
        while (tmp.getNextRP() != null) {
            tmp = tmp.getNextRP();
        }
        return tmp;
    }

    public void setServerSynch() {
        // A location without a predecessor has no segment, so syncing it changes nothing on the
        // map.
        if (objPolyline != null) {
            objPolyline.setWidth(8);
            objPolyline.setColor(Color.GREEN);
        }
    }

    public String getLocNoStr() {
        return locNoStr;
    }

    public boolean isTapPossible() {
        boolean ret = false;
        // For RMU types, all eight slots count: the result is true when some location link is null
        // and some route-point link is null, and these need not be the same slot; for example, an
        // RMU with only nextStrLoc set gives true.
        if (this.locType.equals("RMU") || this.locType.equals("RMU with TC")) {
            ret = ((nextStrLoc == null) || (nextTapLoc == null) || (nextATapLoc == null) || (nextBTapLoc == null) || (nextCTapLoc == null)
                    || (nextDTapLoc == null) || (nextETapLoc == null) || (nextFTapLoc == null))
                    && ((nextStrRP == null) || (nextTapRP == null) || (nextATapRP == null) || (nextBTapRP == null) || (nextCTapRP == null)
                    || (nextDTapRP == null) || (nextETapRP == null) || (nextFTapRP == null));
        } else {
            // Other types consider only the straight, tap and 'a' slots, so a pole with all three
            // location links set gives false.
            ret = ((nextATapLoc == null) || (nextTapLoc == null) || (nextStrLoc == null))
                    && ((nextATapRP == null) || (nextTapRP == null) || (nextStrRP == null));

        }
        return ret;
    }

    public Marker getObjMarker() {
        return this.objMarker;
    }

    public Polyline getObjPolyline() {
        return this.objPolyline;
    }

    public GeoLocationHT getPrevLoc() {
        return this.prevLoc;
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

    public JSONObject getAttrib() {
        return this.attrib;
    }

    /**
     * Builds an HTML fragment with one "label:value" row per form field listed for this locType
     * under "HT Line Survey" in SurveyFieldsSingleton.formFieldJson, then rows for the
     * "<line_type> Line" fields and the segment and cumulative lengths.
     */
    public String getAttribHTML() {
        String atrb = "";
        JSONArray jArr = null;
        try {
            jArr = SurveyFieldsSingleton.formFieldJson.getJSONObject("HT Line Survey").getJSONArray(this.locType);
        } catch (JSONException e) {
        }
        for (int i = 0; i < jArr.length(); i++) {
            try {
                JSONObject formItm = jArr.getJSONObject(i);
                // A field whose tag is missing from attrib throws inside the try and is skipped,
                // so only recorded values appear.
                atrb += "<font color='#8e8e8e' style='width:20px'>" + formItm.getString("lbl") +
                        "</font>:<b style='color:#606363;'>" + this.attrib.getString(formItm.getString("tag"))
                        + "</b><br>";
            } catch (Exception ex) {
            }
        }
        JSONArray jArrLine = null;
        try {
            jArrLine = SurveyFieldsSingleton.formFieldJson.getJSONObject("HT Line Survey").getJSONArray(this.attrib.getString("line_type") + " Line");
        } catch (JSONException e) {
        }
        // Line rows, including both lengths, appear only when a field list exists for the
        // location's line_type.
        if (jArrLine != null) {
            for (int j = 0; j < jArrLine.length(); j++) {
                try {
                    JSONObject formItmLine = jArrLine.getJSONObject(j);
                    atrb += "<font color='#8e8e8e' style='width:20px'>" + formItmLine.getString("lbl") +
                            "</font>:<b style='color:#606363;'>" + this.attrib.getString(formItmLine.getString("tag"))
                            + "</b><br>";
                } catch (JSONException e) {
                }
            }
            atrb += "<font color='#8e8e8e' style='width:20px'>Line Length</font>:<b style='color:#606363;'>" + String.format("%.2f", getLength())
                    + " Mtr.</b><br>";
            // Shown in metres below 1000 and in kilometres above; for example, 1534.2 appears as
            // "1.53 Km." and 742.0 as "742.00 Mtr.".
            if (this.cumulativeLength < 1000) {
                atrb += "<font color='#8e8e8e' style='width:20px'>Cumulative Line Length</font>:<b style='color:#606363;'>" + String.format("%.2f", this.cumulativeLength)
                        + " Mtr.</b><br>";
            } else {
                atrb += "<font color='#8e8e8e' style='width:20px'>Cumulative Line Length</font>:<b style='color:#606363;'>" + String.format("%.2f", (this.cumulativeLength / 1000))
                        + " Km.</b><br>";
            }
        }
        return atrb;
    }

    public void setAttrib(JSONObject attrib) {
        // The row is updated by feederID and locNoStr; the marker icon is not refreshed, so a
        // changed ss_struct_subtype shows only after the next getIcon call.
        this.attrib = attrib;
        this.dbObj.updateGeoLocationHT(feederID, this.locNoStr, this.locType, this.attrib.toString());
    }

    /**
     * Same derivation as the two-argument overload, applied to this location's own number.
     */
    public String getNextVal(char direction) {
        String num = this.locNoStr;
        if (direction == 's') {
            if (num.contains("|")) {
                int no = num.lastIndexOf('|') + 1;
                String lastPrt = num.substring(no);
                if ("ABCDEF".contains("" + lastPrt.charAt(lastPrt.length() - 1))) {
                    return num.substring(0, no) + (Integer.parseInt(lastPrt.replace("" + lastPrt.charAt(lastPrt.length() - 1), "")) + 1) + lastPrt.charAt(lastPrt.length() - 1);
                } else {
                    return num.substring(0, no) + (Integer.parseInt(lastPrt) + 1);
                }
            } else {
                return "" + (Integer.parseInt(this.locNoStr) + 1);
            }
        } else if (direction == 't') {
            return this.locNoStr + "|1";
        } else if (direction == 'a') {
            return this.locNoStr + "|1A";
        } else if (direction == 'b') {
            return this.locNoStr + "|1B";
        } else if (direction == 'c') {
            return this.locNoStr + "|1C";
        } else if (direction == 'd') {
            return this.locNoStr + "|1D";
        } else if (direction == 'e') {
            return this.locNoStr + "|1E";
        } else if (direction == 'f') {
            return this.locNoStr + "|1F";
        } else {
            return "";
        }
    }

    /**
     * Derives a child number from num: 's' increments the last numeric part and keeps a trailing
     * letter ("7" gives "8", "3|4" gives "3|5", "3|2A" gives "3|3A"); 't' appends "|1" and 'a' to
     * 'f' append "|1A" to "|1F"; any other character gives "".
     */
    public String getNextVal(String num, char direction) {
        if (direction == 's') {
            if (num.contains("|")) {
                int no = num.lastIndexOf('|') + 1;
                String lastPrt = num.substring(no);
                if ("ABCDEF".contains("" + lastPrt.charAt(lastPrt.length() - 1))) {
                    // The last part holds digits with one trailing letter, so removing that letter
                    // leaves the number; for example, "12B" becomes "12", then 13, then "13B". A
                    // part that is still not numeric throws NumberFormatException.
                    return num.substring(0, no) + (Integer.parseInt(lastPrt.replace("" + lastPrt.charAt(lastPrt.length() - 1), "")) + 1) + lastPrt.charAt(lastPrt.length() - 1);
                } else {
                    return num.substring(0, no) + (Integer.parseInt(lastPrt) + 1);
                }
            } else {
                return "" + (Integer.parseInt(num) + 1);
            }
        } else if (direction == 't') {
            return num + "|1";
        } else if (direction == 'a') {
            return num + "|1A";
        } else if (direction == 'b') {
            return num + "|1B";
        } else if (direction == 'c') {
            return num + "|1C";
        } else if (direction == 'd') {
            return num + "|1D";
        } else if (direction == 'e') {
            return num + "|1E";
        } else if (direction == 'f') {
            return num + "|1F";
        } else {
            return "";
        }
    }

    public boolean isEndPole() {

        // True only when all sixteen forward links, locations and route points alike, are null.
        return (nextStrLoc == null) && (nextTapLoc == null) && (nextATapLoc == null) && (nextBTapLoc == null) && (nextCTapLoc == null)
                && (nextDTapLoc == null) && (nextETapLoc == null) && (nextFTapLoc == null)
                && (nextStrRP == null) && (nextTapRP == null) && (nextATapRP == null) && (nextBTapRP == null) && (nextCTapRP == null)
                && (nextDTapRP == null) && (nextETapRP == null) && (nextFTapRP == null);
    }

    /**
     * Removes the marker, the segment and the database row, then clears the parent's location slot
     * that refers to this object; children, route-point links and the entry in mMarkersHashMap are
     * not touched here.
     */
    public void removeLocation() {
        this.objMarker.remove();
        if (!this.isFirst) {
            this.objPolyline.remove();
        }
        this.dbObj.deleteGeoLocationHT(feederID, this.locNoStr);
        if ((prevLoc != null) && prevLoc.nextStrLoc == this) {
            this.prevLoc.nextStrLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextTapLoc == this) {
            this.prevLoc.nextTapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextATapLoc == this) {
            this.prevLoc.nextATapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextBTapLoc == this) {
            this.prevLoc.nextBTapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextCTapLoc == this) {
            this.prevLoc.nextCTapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextDTapLoc == this) {
            this.prevLoc.nextDTapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextETapLoc == this) {
            this.prevLoc.nextETapLoc = null;
        } else if ((prevLoc != null) && prevLoc.nextFTapLoc == this) {
            this.prevLoc.nextFTapLoc = null;
        }
    }

    public BitmapDescriptor getIcon() {
        // Types other than the seven named here get the pole icon, with the shackle variant when
        // attrib has ss_struct_subtype "Sackle Pole"; a missing key or a null attrib falls through
        // the catch to the plain pole.
        if (locType.equals("Gentry")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_gentry);
        } else if (this.locType.equals("Transformer")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_transformer);
        } else if (this.locType.equals("Fuse")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_fuse);
        } else if (this.locType.equals("Switch")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_switch);
        } else if (this.locType.equals("RMU") || this.locType.equals("RMU with TC")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_rmu);
        } else if (this.locType.equals("CTPT")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_ctpt);
        } else if (this.locType.equals("Capacitor Bank")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_capbank);
        } else {
            try{
                if(this.attrib.getString("ss_struct_subtype").equals("Sackle Pole")){
                    return BitmapDescriptorFactory.fromResource(R.drawable.marker_htpole_shkl);
                }
            }catch(Exception e){}
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_htpole);
        }
    }

    public BitmapDescriptor getIconXmr() {
        // Only Transformer, RMU with TC and Gentry get their own icons here; every other type is
        // drawn as a plain point.
        if (this.locType.equals("Transformer")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_transformer);
        } else if (this.locType.equals("RMU with TC")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_rmu);
        } else if (this.locType.equals("Gentry")) {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_gentry);
        } else {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_point);
        }
    }

    public double getLength(){
        // Vincenty distance in metres between the two end points of the polyline
        if(this.objPolyline==null)return 0.0;
        // Reads the first two points of the segment, which the constructors always build from
        // prevPos and curPos.
        double lat1=this.objPolyline.getPoints().get(0).latitude,lon1=this.objPolyline.getPoints().get(0).longitude;
        double lat2=this.objPolyline.getPoints().get(1).latitude,lon2=this.objPolyline.getPoints().get(1).longitude;
        double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsiod
        double L = Math.toRadians(lon2 - lon1);
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        // Iterates lambda, the longitude difference on the auxiliary sphere, until it changes by
        // at most 1e-12 or 100 rounds are used up.
        double lambda = L, lambdaP, iterLimit = 100;
        double sinLambda,cosLambda,sinSigma,cosSigma,sigma,sinAlpha,cosSqAlpha,cos2SigmaM,C;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            if (sinSigma == 0) return 0.0;  // co-incident points
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);
        if (iterLimit == 0) return 0.0;  // formula failed to converge
        // Series coefficients A and B, derived from uSq, correct the spherical arc sigma, and s is
        // the ellipsoidal distance in metres; for example, two points 0.001 degrees of latitude
        // apart at the equator give about 110.6 m.
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B
                * sinSigma
                * (cos2SigmaM + B / 4
                * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM
                * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        double s = b * A * (sigma - deltaSigma);

        return s;
    }
}
