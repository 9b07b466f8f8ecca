/*
 * Represents one point of a cable chain on a Google Map, with its marker and the dashed polyline
 * drawn back to whatever it follows: either the GeoLocationHT it starts from or the previous point
 * in the chain. Points form a doubly linked list per branch, sharing the HT location and direction
 * letter, and each one's cumulative length adds its own segment length to its predecessor's total.
 * The first constructor creates a new point, claims the first free branch slot on the HT location
 * and inserts a row through DBHelper. The other two rebuild points from stored rows without
 * inserting. Every constructor registers the marker in the caller's HashMap so map taps can find
 * their point.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.graphics.Color;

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

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationRPointHTUG {
    private LatLng curPos;
    /**
     * Branch slot letter ('s' or 't' through 'f') on the HT location; every point after the first
     * copies it from its predecessor, so the whole chain shares one letter.
     */
    private char direction;
    /**
     * One-based position in the chain: the first point after the HT location is 1, and each
     * following point is its predecessor's index plus one.
     */
    private Integer indx;
    private String feederID = null;
    private String serverId = null;

    private String username = null;

    private JSONObject attrib = null;
    private Marker objMarker;
    private GeoLocationRPointHTUG prevRP = null;
    private GeoLocationRPointHTUG nextRP = null;

    private LatLng prevPos;
    private Polyline objPolyline;
    private GeoLocationHT htLocation;

    private Context context;
    private DBHelper dbObj;
    /**
     * Running total of segment lengths from the HT location's own cumulative length, e.g. 100 at
     * the HT location, plus segments of 20 and 30, gives 120 and then 150.
     */
    double cumulativeLength=0;

    public String getServerId() {
        return serverId;
    }


    /**
     * Builds an HTML label, one line per attribute plus both lengths; if a key is missing, the
     * JSONException stops the build and the lines made so far are returned.
     */
    public String getAttribHTML(){
        String atrb="";
        try {
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Physical Marker </font>:<b style='color:#606363;'>" + attrib.getString("phy_mrk") + "</b><br>";
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Joint </font>:<b style='color:#606363;'>" + attrib.getString("joint") + "</b><br>";
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Line Type </font>:<b style='color:#606363;'>" + attrib.getString("line_type") + "</b><br>";
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Cable Size </font>:<b style='color:#606363;'>" + attrib.getString("ugc_size") + "</b><br>";
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Line Length</font>:<b style='color:#606363;'>" + String.format("%.2f",getLength()) + "</b><br>";
            atrb = atrb + "<font color='#8e8e8e' style='width:20px'>Cumulative Line Length</font>:<b style='color:#606363;'>" + String.format("%.2f",cumulativeLength)+"</b><br>";

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return atrb;
    }

    /**
     * Widens the segment and turns it green to mark a point that has a server id; does nothing
     * when no polyline exists.
     */
    public void setServerSynch() {
        if (objPolyline != null) {
            objPolyline.setWidth(8);
            objPolyline.setColor(Color.GREEN);
        }
    }

    /**
     * The database row is located by feeder, HT location number, direction and index, so these
     * must match what was inserted; dbObj is only set at the end of each constructor.
     */
    public void setAttrib(JSONObject attrib) {
        this.attrib = attrib;
        dbObj.updateRPointHTUG(feederID, htLocation.getLocNoStr(), "" + direction, indx, this.attrib.toString());
    }

    public GeoLocationRPointHTUG(Context context, LatLng loc, GoogleMap map, GeoLocationHT prvHtLoc, HashMap<Marker, GeoLocationRPointHTUG> mHashMap, GeoLocationRPointHTUG prevRP, String feederID, JSONObject attrib, String username) {
        this.curPos = loc;
        this.feederID = feederID;
        this.attrib = attrib;
        this.username = username;


        // The marker is added first so it exists when the map registration below runs.
        objMarker = map.addMarker(new MarkerOptions().position(curPos).title("htUgRp").icon(getIcon()));
        // With no previous point, the segment starts at the HT location and this point becomes
        // index 1 of a new branch.
        if (prevRP == null) {
            prevPos = prvHtLoc.getCurPos();
            this.htLocation = prvHtLoc;

            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevPos, curPos).width(5).pattern(Arrays.asList(new Dash(25), new Gap(2), new Dot(), new Gap(2))).zIndex(1)
                    .color(Color.rgb(0xe9, 0x6a, 0x31)));
            // getLength reads the polyline's endpoints, so it must run after the polyline is
            // added.
            this.cumulativeLength=prvHtLoc.cumulativeLength+this.getLength();
            indx = 1;
            // Takes the first slot whose point and location links are both empty, in the order s,
            // t, a, b, c, d, e, f; if all eight are taken, nothing is linked and direction keeps
            // the char default 0.
            if (prvHtLoc.nextStrRP == null && prvHtLoc.nextStrLoc == null) {
                prvHtLoc.nextStrRP = this;
                direction = 's';
            } else if (prvHtLoc.nextTapRP == null && prvHtLoc.nextTapLoc == null) {
                prvHtLoc.nextTapRP = this;
                direction = 't';
            } else if (prvHtLoc.nextATapRP == null && prvHtLoc.nextATapLoc == null) {
                prvHtLoc.nextATapRP = this;
                direction = 'a';
            } else if (prvHtLoc.nextBTapRP == null && prvHtLoc.nextBTapLoc == null) {
                prvHtLoc.nextBTapRP = this;
                direction = 'b';
            } else if (prvHtLoc.nextCTapRP == null && prvHtLoc.nextCTapLoc == null) {
                prvHtLoc.nextCTapRP = this;
                direction = 'c';
            } else if (prvHtLoc.nextDTapRP == null && prvHtLoc.nextDTapLoc == null) {
                prvHtLoc.nextDTapRP = this;
                direction = 'd';
            } else if (prvHtLoc.nextETapRP == null && prvHtLoc.nextETapLoc == null) {
                prvHtLoc.nextETapRP = this;
                direction = 'e';
            } else if (prvHtLoc.nextFTapRP == null && prvHtLoc.nextFTapLoc == null) {
                prvHtLoc.nextFTapRP = this;
                direction = 'f';
            }

        } else if (prevRP != null) {
            // Chained case: inherits the HT location and direction and links both ways, e.g. a
            // predecessor at index 3 makes this index 4.
            this.indx = prevRP.indx + 1;
            this.htLocation = prevRP.htLocation;
            prevRP.nextRP = this;
            this.prevRP = prevRP;
            this.direction = prevRP.direction;
            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevRP.curPos, curPos).width(5).zIndex(1).pattern(Arrays.asList(new Dash(25), new Gap(2), new Dot(), new Gap(2))).color(Color.rgb(0xe9, 0x6a, 0x31)));
            this.cumulativeLength=prevRP.cumulativeLength+this.getLength();

        }
        this.context = context;
        mHashMap.put(this.objMarker, this);
        this.dbObj = DBHelper.getInstance(context);
        // prvHtLoc is dereferenced here even in the chained case, so callers must pass a non-null
        // HT location either way.
        this.dbObj.insertRPointHTUG(getCurPos(), feederID, prvHtLoc.getLocNoStr(), indx, this.attrib.toString(), direction, null);
    }

    /**
     * Rebuilds a point from a stored row keyed latitude, longitude, feederid, serverid and
     * attribute; nothing is inserted into the database.
     */
    public GeoLocationRPointHTUG(Context context, GeoLocationRPointHTUG prevRP, GeoLocationHT prvHtLoc, String username, GoogleMap map, HashMap<Marker, GeoLocationRPointHTUG> mHashMap, HashMap<String, String> hashmap, String direction) {

        this.curPos = new LatLng(Double.parseDouble(hashmap.get("latitude")), Double.parseDouble(hashmap.get("longitude")));

        this.feederID = hashmap.get("feederid");
        this.serverId = hashmap.get("serverid");
        // An attribute value that is missing or unparseable falls back to an empty JSONObject, so
        // later getString calls throw JSONException instead of failing on null.
        try {
            this.attrib = new JSONObject(hashmap.get("attribute"));
        } catch (Exception e) {
            this.attrib = new JSONObject();
        }
        this.username = username;
        // The given direction applies only to a first point; in the chained case it is replaced by
        // the predecessor's.
        this.direction = direction.charAt(0);


        objMarker = map.addMarker(new MarkerOptions().position(curPos).title("htUgRp").icon(getIcon()));
        if (prevRP == null) {
            prevPos = prvHtLoc.getCurPos();
            this.htLocation = prvHtLoc;

            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevPos, curPos).width(5).zIndex(1).pattern(Arrays.asList(new Dash(25), new Gap(2), new Dot(), new Gap(2))).color(Color.rgb(0xe9, 0x6a, 0x31)));
            this.cumulativeLength=prvHtLoc.cumulativeLength+this.getLength();
            indx = 1;
            // The slot named by the stored direction is set without checking whether it is free,
            // so it replaces any existing link in that slot.
            if (direction.charAt(0)== 's') {
                prvHtLoc.nextStrRP = this;
            } else if (direction.charAt(0)== 't') {
                prvHtLoc.nextTapRP = this;
            } else if (direction.charAt(0)== 'a') {
                prvHtLoc.nextATapRP = this;
            } else if (direction.charAt(0)== 'b') {
                prvHtLoc.nextBTapRP = this;
            } else if (direction.charAt(0)== 'c') {
                prvHtLoc.nextCTapRP = this;
            } else if (direction.charAt(0)== 'd') {
                prvHtLoc.nextDTapRP = this;
            } else if (direction.charAt(0)== 'e') {
                prvHtLoc.nextETapRP = this;
            } else if (direction.charAt(0)== 'f') {
                prvHtLoc.nextFTapRP = this;
            }

        } else if (prevRP != null) {

            this.indx = prevRP.indx + 1;
            prevRP.nextRP = this;
            this.htLocation = prevRP.htLocation;
            this.prevRP = prevRP;
            this.direction = prevRP.direction;
            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevRP.curPos, curPos).width(5).pattern(Arrays.asList(new Dash(25), new Gap(2), new Dot(), new Gap(2))).zIndex(1).color(Color.rgb(0xe9, 0x6a, 0x31)));
            this.cumulativeLength=prevRP.cumulativeLength+this.getLength();

        }

        // Runs after the polyline exists, because setServerSynch restyles it.
        if (serverId != null && !serverId.isEmpty())
            setServerSynch();

        this.context = context;
        mHashMap.put(this.objMarker, this);
        this.dbObj = DBHelper.getInstance(context);

    }

    /**
     * Variant that draws a different marker icon and a yellow gap-dash line; isTcOnly is never
     * read, so it only selects this overload.
     */
    public GeoLocationRPointHTUG(Context context, GeoLocationRPointHTUG prevRP, GeoLocationHT prvHtLoc, String username, GoogleMap map, HashMap<Marker, GeoLocationRPointHTUG> mHashMap, HashMap<String, String> hashmap, String direction, Boolean isTcOnly) {

        this.curPos = new LatLng(Double.parseDouble(hashmap.get("latitude")), Double.parseDouble(hashmap.get("longitude")));

        this.feederID = hashmap.get("feederid");
        this.serverId = hashmap.get("serverid");
        // If the attribute cannot be parsed, attrib keeps its null default.
        try {
            this.attrib = new JSONObject(hashmap.get("attribute"));
        } catch (Exception e) {
        }
        this.username = username;
        this.direction = direction.charAt(0);


        objMarker = map.addMarker(new MarkerOptions().position(curPos).title("htUgRp").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_point)));
        if (prevRP == null) {
            prevPos = prvHtLoc.getCurPos();
            this.htLocation = prvHtLoc;

            // No cumulative length is computed on either branch here, so it stays 0 for points
            // built this way.
            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevPos, curPos).width(8).pattern(Arrays.asList(new Gap(8), new Dash(20))).zIndex(1)
                    .color(Color.YELLOW));
            indx = 1;
            if (direction.charAt(0)== 's') {
                prvHtLoc.nextStrRP = this;
            } else if (direction.charAt(0)== 't') {
                prvHtLoc.nextTapRP = this;
            } else if (direction.charAt(0)== 'a') {
                prvHtLoc.nextATapRP = this;
            } else if (direction.charAt(0)== 'b') {
                prvHtLoc.nextBTapRP = this;
            } else if (direction.charAt(0)== 'c') {
                prvHtLoc.nextCTapRP = this;
            } else if (direction.charAt(0)== 'd') {
                prvHtLoc.nextDTapRP = this;
            } else if (direction.charAt(0)== 'e') {
                prvHtLoc.nextETapRP = this;
            } else if (direction.charAt(0)== 'f') {
                prvHtLoc.nextFTapRP = this;
            }

        } else if (prevRP != null) {

            this.indx = prevRP.indx + 1;
            prevRP.nextRP = this;
            this.htLocation = prevRP.htLocation;
            this.prevRP = prevRP;
            this.direction = prevRP.direction;
            objPolyline = map.addPolyline(new PolylineOptions()
                    .add(prevRP.curPos, curPos).width(8).pattern(Arrays.asList(new Gap(8), new Dash(20))).zIndex(1)
                    .color(Color.YELLOW));

        }

        this.context = context;
        mHashMap.put(this.objMarker, this);
        this.dbObj = DBHelper.getInstance(context);

    }

    /**
     * Normal icon; setActive swaps in the active variant, and setDeactive restores this one.
     */
    public BitmapDescriptor getIcon(){
        return BitmapDescriptorFactory.fromResource(R.drawable.marker_rpointhtug);
    }
    public void setActive(){
        objMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_rpointhtug_active));
    }


    public Marker getObjMarker() {
        return objMarker;
    }

    /**
     * Removes the marker and segment from the map and deletes the row found by feeder, HT location
     * number, direction and index.
     */
    public void removeLocation() {
        objMarker.remove();
        objPolyline.remove();
        this.dbObj.deleteRPointHTUG(feederID, htLocation.getLocNoStr(), "" + direction, "" + indx);

        // Only clears the predecessor's forward link if it still points here, so a link already
        // moved to another point is kept.
        if (prevRP != null && prevRP.nextRP==this )
            prevRP.nextRP=null;
    }

    public void setDeactive() {
        objMarker.setIcon(getIcon());
    }

    public GeoLocationRPointHTUG getNextRP() {
        return nextRP;
    }

    public LatLng getCurPos() {
        return this.curPos;
    }

    public GeoLocationHT getHtLocation() {
        return htLocation;
    }

    public char getDirection() {
        return this.direction;
    }

    public Integer getIndx() {
        return this.indx;
    }

    public GeoLocationRPointHTUG getPrevRP() {
        return this.prevRP;
    }

    public JSONObject getAttrib() {
        return attrib;
    }

    // Length of the segment in metres, using Vincenty's inverse formula on the WGS-84 ellipsoid
    public double getLength() {
        // Points built with a polyline always have exactly two vertices, so indexes 0 and 1 are
        // the segment's ends.
        if (this.objPolyline == null)
            return 0;

        double lati1 = this.objPolyline.getPoints().get(0).latitude;
        double longi1 = this.objPolyline.getPoints().get(0).longitude;
        double lati2 = this.objPolyline.getPoints().get(1).latitude;
        double longi2 = this.objPolyline.getPoints().get(1).longitude;
        double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsoid params
        // L is the longitude difference, and U1 and U2 are reduced latitudes on the ellipsoid,
        // using the flattening f.
        double L = Math.toRadians(longi2 - longi1);
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lati1)));
        double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lati2)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM;
        // lambda starts at the longitude difference and is refined until it changes by at most
        // 1e-12 or 100 iterations are used up.
        double lambda = L, lambdaP, iterLimit = 100;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            if (sinSigma == 0) return 0;  // co-incident points
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            // C is the correction term that links lambda on the auxiliary sphere to L on the
            // ellipsoid in each iteration.
            double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);
        if (iterLimit == 0) return 0;  // formula failed to converge
        // uSq scales the second eccentricity by cos²α; A and B are the series coefficients built
        // from it.
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        // The distance is the minor axis b times A times the corrected arc sigma minus deltaSigma,
        // giving metres, since a and b are in metres.
        double s = b * A * (sigma - deltaSigma);
        return s;
    }

}
