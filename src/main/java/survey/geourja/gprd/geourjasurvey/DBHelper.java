/*
 * Keeps a local SQLite store of survey data and exposes insert, update, delete and read helpers
 * over one shared writable connection. There are five survey tables: HT and LT locations, HT and
 * LT consumers, and HT underground route points. Two more tables, FEEDERSELECTION and USERLOGIN,
 * hold a single row each for the chosen feeder and the signed-in user. Callers get the one
 * instance through getInstance, which opens the database (running onCreate or onUpgrade first) and
 * then seeds the single-row tables. Reads copy cursor columns into String maps or JSONObjects
 * keyed by column name, and most lookups are scoped by a feeder id plus the location, transformer,
 * circuit, direction or consumer keys of the row. Filter values are bound as ? parameters rather
 * than written into the SQL text.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Opened once in the constructor and shared by every method below. The shown code never closes
     * it, so the connection lives as long as the singleton.
     */
    private SQLiteDatabase db;

    public static final String DATABASE_NAME = "GeoLocation.db";
    private static DBHelper sInstance;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade drops
     * and recreates all tables, so every stored row on the device is lost.
     */
    private static final int DATABASE_VERSION = 4;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);

        try {
            // getWritableDatabase must run before the inserts below. On first open it calls
            // onCreate, so FEEDERSELECTION and USERLOGIN exist before rows are written into them.
            db = getWritableDatabase();
            // Seeds row id 1 so each single-row table has a row for updateFeederSelection and
            // updateUserLogin to change, since both update without a where clause. On later
            // launches id 1 already exists, the primary key rejects the insert, execSQL throws and
            // the empty catch swallows it, so the saved values stay untouched. Both inserts share
            // one try, so a failure here skips the USERLOGIN insert; once both rows exist that has
            // no effect.
            db.execSQL("Insert into FEEDERSELECTION values(1,null,null,null,null,null,null,null);");
            db.execSQL("Insert into USERLOGIN values(1,null,null,null,null,null);");

        }catch (Exception e){}
    }

    /**
     * Lazily creates the single shared helper. Because the method is synchronized, concurrent
     * first calls build only one helper and so open only one connection.
     */
    public static synchronized DBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    // Binds each value as text so that it cannot change the statement; null becomes "null"
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Integer arguments such as indx pass through here too. For example, 5 becomes "5",
            // and a column with INTEGER affinity still compares that text as the number 5.
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * SQLiteOpenHelper calls this when the database file is first created, and onUpgrade calls it
     * after dropping the tables. Coordinates go into TEXT columns, so a LatLng double is stored as
     * its text form and read back with getString. feederid is INTEGER in the survey tables, so a
     * numeric feeder id passed as a String is stored as an integer and still matches a text
     * parameter through column affinity. The location and route tables declare no key, so nothing
     * stops two rows with the same feeder and location number.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_GEOLOCATION = "create table GEOLOCATION ( "+
                "locationnostr TEXT not null, "+
                "loctype TEXT, "+
                "latitude TEXT, "+
                "longitude TEXT, "+
                "feederid INTEGER, "+
                "serverid INTEGER, "+
                "attribute TEXT );" ;
        db.execSQL(CREATE_GEOLOCATION);

        String CREATE_CONSUMERHT = "create table CONSUMERHT ( "+
                "id INTEGER primary key, "+
                "con_num TEXT, "+
                "mtr_num TEXT, "+
                "fullname TEXT, "+
                "latitude TEXT, "+
                "longitude TEXT, "+
                "feederid INTEGER, "+
                "htlocnostr TEXT, "+
                "serverid INTEGER,"+
                "attribute TEXT );"  ;
        db.execSQL(CREATE_CONSUMERHT);

        // A route point is found by feeder, HT location, a one-character direction and its
        // position indx along that route.
        String CREATE_ROUTEPOINT_HTUG = "create table ROUTEPOINT_HTUG ( "+
                "feederid INTEGER, "+
                "htlocnostr TEXT, "+
                "direction TEXT, "+
                "indx INTEGER, "+
                "latitude TEXT, "+
                "longitude TEXT, "+
                "serverid INTEGER,"+
                "attribute TEXT );"  ;
        db.execSQL(CREATE_ROUTEPOINT_HTUG);

        String CREATE_GEOLOCATIONLT = "create table GEOLOCATIONLT ( "+
                "locationnostr TEXT not null, "+
                "loctype TEXT, "+
                "latitude TEXT, "+
                "longitude TEXT, "+
                "feederid INTEGER, "+
                "xmrnostr TEXT, "+
                "circuitno INTEGER, "+
                "serverid INTEGER, "+
                "attribute TEXT );" ;
        db.execSQL(CREATE_GEOLOCATIONLT);

        // LT consumers carry transformer, circuit and LT location columns. The reads treat rows
        // whose circuit and LT location are both NULL as attached directly to the transformer.
        String CREATE_CONSUMERLT = "create table CONSUMERLT ( "+
                "id INTEGER primary key, "+
                "con_num TEXT, "+
                "mtr_num TEXT, "+
                "fullname TEXT, "+
                "latitude TEXT, "+
                "longitude TEXT, "+
                "feederid INTEGER, "+
                "xmrnostr TEXT, "+
                "circuitno INTEGER, "+
                "ltlocnostr TEXT, "+
                "serverid INTEGER,"+
                "attribute TEXT );" ;

        db.execSQL(CREATE_CONSUMERLT);

        // Unlike the survey tables, feederid here is TEXT, so the selected id is kept exactly as
        // the caller passed it.
        String CREATE_FEEDER = "create table FEEDERSELECTION ( "+
                "id INTEGER primary key, "+
                "company TEXT, "+
                "circle TEXT, "+
                "division TEXT, "+
                "subdivision TEXT, "+
                "substation TEXT, "+
                "feeder TEXT,"+
                "feederid TEXT );" ;

        db.execSQL(CREATE_FEEDER);
        // USERLOGIN holds one row, id 1, seeded by the constructor and overwritten in place by
        // updateUserLogin.
        String CREATE_LOGIN = "create table USERLOGIN ( "+
                "id INTEGER primary key, "+
                "username TEXT, "+
                "password TEXT, "+
                "fullname TEXT, "+
                "design TEXT, "+
                "office TEXT );" ;

        db.execSQL(CREATE_LOGIN);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every table is dropped whatever oldVersion is, with no migration of stored rows. The
        // recreated tables are empty, so the constructor's id 1 inserts succeed again right after
        // this.
        db.execSQL("DROP TABLE IF EXISTS GEOLOCATION");
        db.execSQL("DROP TABLE IF EXISTS CONSUMERHT");
        db.execSQL("DROP TABLE IF EXISTS ROUTEPOINT_HTUG");
        db.execSQL("DROP TABLE IF EXISTS GEOLOCATIONLT");
        db.execSQL("DROP TABLE IF EXISTS CONSUMERLT");
        db.execSQL("DROP TABLE IF EXISTS FEEDERSELECTION");
        db.execSQL("DROP TABLE IF EXISTS USERLOGIN");

        onCreate(db);
    }

    /**
     * Adds one HT location row. A second insert with the same feeder and location number adds
     * another row rather than replacing the first, so re-saving an existing location goes through
     * updateGeoLocationHT.
     */
    public boolean insertGeoLocationHT(String locNoStr, LatLng point, String locType, String feederId, Integer serverID, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("locationnostr",locNoStr);
        // The doubles land in TEXT columns and are kept as text, which is why every reader fetches
        // them with getString.
        contentValues.put("latitude",point.latitude);
        contentValues.put("longitude",point.longitude);
        contentValues.put("loctype",locType);
        contentValues.put("feederid",feederId);
        contentValues.put("serverid",serverID);
        contentValues.put("attribute",attrib);

        long in = db.insert("GEOLOCATION", null, contentValues);
        // SQLiteDatabase.insert returns -1 when the row could not be written, and any other value
        // is the new rowid. So the result is false only on a failed insert.
        return in !=-1 ;
    }

    /**
     * Changes the type and attribute of the matching location. locationnostr is matched with LIKE,
     * which in SQLite ignores ASCII case and treats any % or _ in locNoStr as a wildcard. The
     * method always returns true: the row count from update is dropped, so a call that matches no
     * row still reports success.
     */
    public boolean updateGeoLocationHT(String feederId,String locNoStr, String locType, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("loctype", locType);
        contentValues.put("attribute",attrib);
        db.update("GEOLOCATION",contentValues,"feederid = ? AND locationnostr like ? ",new String[]{feederId,locNoStr});
        return true;
    }

    /**
     * Stores the id the server gave the location. The String is put into the INTEGER serverid
     * column, where numeric text is kept as a number.
     */
    public boolean updateGeoLocationHT(String feederId, String locNoStr,String serverID ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid", serverID);
        db.update("GEOLOCATION",contentValues,"feederid = ? AND  locationnostr like ?",new String[]{feederId,locNoStr});
        return true;
    }

    /**
     * Returns the number of rows removed. This is more than one when several rows of the feeder
     * have location numbers that match the LIKE pattern.
     */
    public Integer deleteGeoLocationHT(String feederId,String locNoStr){
        return db.delete("GEOLOCATION","feederid = ? AND locationnostr like ? ",new String[]{feederId,locNoStr});
    }

    /**
     * Removes every HT location of one feeder and returns how many rows went.
     */
    public Integer deleteGeoLocationHT(String feederId){
        return db.delete("GEOLOCATION","feederid = ? ",new String[]{feederId});
    }

    /**
     * Returns the first matching row with every column as a String, and NULL columns map to null
     * values. A blank or all-space location number returns null without querying. A number with no
     * row gives an empty map, so callers have to tell the two results apart.
     */
    public HashMap<String, String> getGeoLocationHT(String locNoStr, String feederID)  {
        if (locNoStr.trim().isEmpty()) return null;
        Cursor res = db.rawQuery( "select * from GEOLOCATION where feederid = ? AND locationnostr like ?", args(feederID, locNoStr) );
        res.moveToFirst();
        HashMap<String,String> hashmap = new HashMap<>();
        // The break limits this loop to the first row. On an empty cursor, moveToFirst leaves it
        // after the last row and the body never runs.
        while(res.isAfterLast() == false){
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            break;
        }
        res.close();
        return hashmap;
    }

    /**
     * Returns the first match as a JSONObject, or null when nothing matches, whereas the LT,
     * consumer and route point variants return an empty object. Columns read as NULL are left out,
     * because JSONObject.put with a null value removes the key.
     */
    public JSONObject getDBObjectHT(String locNoStr, String feederID) throws JSONException {
        Cursor res = db.rawQuery( "select * from GEOLOCATION where feederid = ? AND locationnostr like ?", args(feederID, locNoStr) );
        res.moveToFirst();
        JSONObject dbObj= new JSONObject();
        while(res.isAfterLast() == false){
            try {
                dbObj.put("locationnostr", res.getString(res.getColumnIndex("locationnostr")));
                dbObj.put("loctype", res.getString(res.getColumnIndex("loctype")));
                dbObj.put("latitude", res.getString(res.getColumnIndex("latitude")));
                dbObj.put("longitude", res.getString(res.getColumnIndex("longitude")));
                dbObj.put("feederid", res.getString(res.getColumnIndex("feederid")));
                dbObj.put("serverid", res.getString(res.getColumnIndex("serverid")));
                // attribute is parsed into a nested JSONObject. If that text cannot be parsed, the
                // catch keeps the keys already put and the object has no attribute key.
                dbObj.put("attribute", new JSONObject(res.getString(res.getColumnIndex("attribute"))));
            }catch (Exception e){

            }
            // Closing and returning inside the loop means only the first row is ever read.
            res.close();
            return dbObj;
        }
        res.close();
        return null;
    }

    /**
     * Reads every HT location of every feeder, keyed by location number. Rows from different
     * feeders with the same number overwrite each other and the last one read wins. The HashMap
     * gives no particular order.
     */
    public HashMap<String, HashMap<String,String>> getAllGeoLocationHT() {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from GEOLOCATION", null );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("locationnostr")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    public HashMap<String, HashMap<String,String>> getAllGeoLocationHT(String feederId) {
        HashMap<String, HashMap<String,String>> hash_list = new LinkedHashMap<>();
        // Sorting by length before text puts "P2" ahead of "P10"; plain text order would give
        // "P10", "P2". The map keeps that order. The extra len column is not copied into the map.
        Cursor res =  db.rawQuery( "select *,length(locationnostr) as len from GEOLOCATION where feederid = ? order by len,locationnostr", args(feederId) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            // Within the feeder, a repeated location number replaces the earlier value but keeps
            // the key's first position in the LinkedHashMap.
            hash_list.put(res.getString(res.getColumnIndex("locationnostr")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * LT locations are scoped further by transformer (xmrnostr) and circuit number. circuitno
     * arrives as a String and is stored as an integer in the INTEGER column when it is numeric.
     */
    public boolean insertGeoLocationLT(String locNoStr, LatLng point, String locType, String feederId, String xmrnostr, String circuitno , Integer serverID, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("locationnostr",locNoStr);
        contentValues.put("latitude",point.latitude);
        contentValues.put("longitude",point.longitude);
        contentValues.put("loctype",locType);
        contentValues.put("feederid",feederId);
        contentValues.put("xmrnostr",xmrnostr);
        contentValues.put("circuitno",circuitno);
        contentValues.put("serverid",serverID);
        contentValues.put("attribute",attrib);

        long in = db.insert("GEOLOCATIONLT", null, contentValues);
        return in !=-1 ;
    }

    /**
     * xmrnostr and locNoStr use LIKE, while feederid and circuitno use =. A text parameter such as
     * "3" still equals a stored integer 3 through column affinity. The method returns true however
     * many rows change.
     */
    public boolean updateGeoLocationLT(String feederId, String xmrnostr, String circuitno,String locNoStr, String locType, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("loctype",locType);
        contentValues.put("attribute",attrib);
        db.update("GEOLOCATIONLT",contentValues,"feederid = ? AND xmrnostr like ? AND circuitno = ? AND locationnostr like ? ",new String[]{feederId,xmrnostr,circuitno,locNoStr});
        return true;
    }

    /**
     * Sets serverid on the LT location that matches all four keys, with the same LIKE and = rules
     * as the attribute update above. It always returns true.
     */
    public boolean updateGeoLocationLT(String feederId, String xmrnostr, String circuitno,String locNoStr, String serverID ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid",serverID);
        db.update("GEOLOCATIONLT",contentValues,"feederid = ? AND xmrnostr like ? AND circuitno = ? AND locationnostr like ? ",new String[]{feederId,xmrnostr,circuitno,locNoStr});
        return true;
    }

    /**
     * Removes the LT location matching all four keys and returns the number of rows deleted.
     */
    public Integer deleteGeoLocationLT(String feederId, String xmrnostr, String circuitno,String locNoStr){
        return db.delete("GEOLOCATIONLT","feederid = ? AND xmrnostr like ? AND circuitno = ?  AND locationnostr like ? ",new String[]{feederId,xmrnostr,circuitno,locNoStr});
    }

    /**
     * Clears every LT location of the feeder across all transformers and circuits.
     */
    public Integer deleteGeoLocationLT(String feederId){
        return db.delete("GEOLOCATIONLT","feederid = ? ",new String[]{feederId});
    }

    /**
     * Unlike getGeoLocationHT, there is no blank check here. A location with no row returns an
     * empty map, and only the first match is copied.
     */
    public HashMap<String, String> getGeoLocationLT(String locNoStr, String feederID, String xmrnostr, String circuitno) {
        Cursor res = db.rawQuery( "select * from GEOLOCATIONLT where feederid = ? AND xmrnostr like ?  AND circuitno = ?  AND locationnostr like ?", args(feederID, xmrnostr, circuitno, locNoStr) );
        res.moveToFirst();
        HashMap<String,String> hashmap = new HashMap<>();
        while(res.isAfterLast() == false){
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            break;
        }
        res.close();
        return hashmap;
    }

    /**
     * Returns an empty object, not null, when nothing matches. An unparsable attribute leaves the
     * object with the keys put before it.
     */
    public JSONObject getDBObjectLT(String locNoStr, String feederID, String xmrnostr, String circuitno) throws JSONException {
        Cursor res = db.rawQuery( "select * from GEOLOCATIONLT where feederid = ? AND xmrnostr like ?  AND circuitno = ? AND locationnostr like ?", args(feederID, xmrnostr, circuitno, locNoStr) );
        res.moveToFirst();
        JSONObject dbObj= new JSONObject();
        while(res.isAfterLast() == false){
            try {
                dbObj.put("locationnostr", res.getString(res.getColumnIndex("locationnostr")));
                dbObj.put("loctype", res.getString(res.getColumnIndex("loctype")));
                dbObj.put("latitude", res.getString(res.getColumnIndex("latitude")));
                dbObj.put("longitude", res.getString(res.getColumnIndex("longitude")));
                dbObj.put("feederid", res.getString(res.getColumnIndex("feederid")));
                dbObj.put("xmrnostr", res.getString(res.getColumnIndex("xmrnostr")));
                dbObj.put("circuitno", res.getString(res.getColumnIndex("circuitno")));
                dbObj.put("serverid", res.getString(res.getColumnIndex("serverid")));
                dbObj.put("attribute", new JSONObject(res.getString(res.getColumnIndex("attribute"))));
            }catch (Exception e){

            }
            break;
        }
        res.close();
        return dbObj;
    }

    /**
     * Every LT location of every feeder, keyed by location number alone. Numbers that repeat
     * across feeders, transformers or circuits keep only the last row read.
     */
    public HashMap<String, HashMap<String,String>> getAllGeoLocationLT() {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from GEOLOCATIONLT", null );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("locationnostr")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * Keyed by location number, so duplicate rows within the same feeder, transformer and circuit
     * collapse to the last one read.
     */
    public HashMap<String, HashMap<String,String>> getAllGeoLocationLT(String feederId, String xmrnostr, String circuitno) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from GEOLOCATIONLT where feederid = ? AND xmrnostr like ?  AND circuitno = ?", args(feederId, xmrnostr, circuitno) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("locationnostr",res.getString(res.getColumnIndex("locationnostr")));
            hashmap.put("loctype",res.getString(res.getColumnIndex("loctype")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("locationnostr")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * Counts the feeder's LT locations across all transformers and circuits by selecting the
     * matching rows and taking the cursor's row count.
     */
    public int getGeoLocationLTCount(String feederId) {
        Cursor res =  db.rawQuery( "select * from GEOLOCATIONLT where feederid = ?", args(feederId) );
        int count = res.getCount();
        res.close();
        return count;
    }

    /**
     * Consumers are read back in two shapes: under an LT location, with circuitno and ltLocNoStr
     * set, or directly under the transformer, with both NULL. id is not supplied, so SQLite
     * assigns the next rowid.
     */
    public boolean insertLTConsumer( String consNo,  LatLng point,  String feederId, String xmrnostr, String circuitno, String ltLocNoStr,Integer serverid, String attrib ){

        ContentValues contentValues = new ContentValues();
        contentValues.put("con_num",consNo);
        contentValues.put("latitude",point.latitude);
        contentValues.put("longitude",point.longitude);
        contentValues.put("feederid",feederId);
        contentValues.put("xmrnostr",xmrnostr);
        contentValues.put("serverid",serverid);
        // For a null circuitno the test is true and the column gets SQL NULL. Any other value,
        // empty text included, is stored as given. The 'is null' filters in
        // loadLTConsumer(feederId, xmrnostr) and in the four-argument updateLTConsumerSerID depend
        // on that NULL.
        if(circuitno==null && circuitno != ""){
            contentValues.putNull("circuitno");
        }
        else{
            contentValues.put("circuitno",circuitno);
        }
        if(ltLocNoStr==null && ltLocNoStr != ""){
            contentValues.putNull("ltlocnostr");
        }
        else{
            contentValues.put("ltlocnostr",ltLocNoStr);
        }
        // attribute is stored as the raw string. getDBObjectLTCons later parses it as JSON.
        contentValues.put("attribute",attrib);
        long in = db.insert("CONSUMERLT", null, contentValues);
        return in !=-1 ;
    }

    /**
     * Renames a consumer and replaces its attribute. The match uses only feeder, transformer and
     * the old number, so rows with that number under any circuit or location of the transformer
     * all change. The method always returns true.
     */
    public boolean updateLTConsumer( String feederId, String xmrnostr, String oldconsNo, String newconsNo, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("con_num",newconsNo);
        contentValues.put("attribute",attrib);
        db.update("CONSUMERLT",contentValues,"feederid = ? AND xmrnostr like ? AND con_num = ? ",new String[]{feederId,xmrnostr,oldconsNo});
        return true;
    }

    /**
     * Also matches circuit and LT location, so only the consumer under that exact location is
     * renamed. Consumers stored with NULL there are reached through the five-argument overload
     * instead.
     */
    public boolean updateLTConsumer( String feederId,String xmrnostr, String circuitno, String locNoStr, String oldconsNo, String newconsNo, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("con_num",newconsNo);
        contentValues.put("attribute",attrib);
        db.update("CONSUMERLT",contentValues,"feederid = ? AND xmrnostr like ? AND circuitno = ? AND ltlocnostr like ?AND con_num = ? ",new String[]{feederId,xmrnostr,circuitno,locNoStr,oldconsNo});
        return true;
    }

    /**
     * Sets serverid on a consumer filed under a circuit and LT location. con_num is matched with
     * LIKE, so ASCII case is ignored and % or _ act as wildcards.
     */
    public boolean updateLTConsumerSerID(String consumerno, String feederId,String xmrnostr, String circuitno, String locNoStr,String serverID )
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid", serverID);
        db.update("CONSUMERLT", contentValues, "feederid = ? AND xmrnostr like ? AND circuitno = ? AND ltlocnostr like ? AND  con_num like ?", new String[]{feederId,xmrnostr,circuitno,locNoStr,consumerno});
        return true;
    }

    /**
     * The counterpart for consumers attached directly to the transformer. It selects rows whose
     * circuit and LT location are NULL instead of taking them as parameters.
     */
    public boolean updateLTConsumerSerID(String consumerno, String feederId,String xmrnostr, String serverID )
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid", serverID);
        db.update("CONSUMERLT", contentValues, "feederid = ? AND xmrnostr like ? AND circuitno is null AND ltlocnostr is null AND  con_num like ?", new String[]{feederId,xmrnostr,consumerno});
        return true;
    }

    /**
     * Deletes the consumer number under the transformer whatever its circuit or location, and
     * returns the count removed.
     */
    public Integer deleteLTConsumer(String feederId,String xmrnostr, String consNo){
        return db.delete("CONSUMERLT","feederid = ? AND xmrnostr like ? AND con_num = ? ",new String[]{feederId,xmrnostr,consNo});
    }

    /**
     * Clears all LT consumers of the feeder.
     */
    public Integer deleteLTConsumer(String feederId){
        return db.delete("CONSUMERLT","feederid = ? ",new String[]{feederId});
    }

    /**
     * ltlocnostr is compared with =, so this match is exact and case-sensitive, unlike the LIKE
     * lookups elsewhere. A null circuitno or ltlocnostr is bound as the text "null", which matches
     * no stored value. Rows with NULL there are read by the two-argument overload. Results are
     * keyed by consumer number.
     */
    public HashMap<String, HashMap<String,String>> loadLTConsumer(String feederId,String xmrnostr,String circuitno, String ltlocnostr) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from CONSUMERLT where feederid = ? AND xmrnostr like ? AND circuitno = ?  AND ltlocnostr = ?", args(feederId, xmrnostr, circuitno, ltlocnostr) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("con_num",res.getString(res.getColumnIndex("con_num")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("ltlocnostr",res.getString(res.getColumnIndex("ltlocnostr")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("con_num")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    public HashMap<String, HashMap<String,String>> loadLTConsumer(String feederId,String xmrnostr) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        // Selects only consumers whose circuit and LT location are both NULL, that is, those saved
        // without an LT location.
        Cursor res =  db.rawQuery( "select * from CONSUMERLT where feederid = ? AND xmrnostr like ? AND circuitno is null  AND ltlocnostr is null", args(feederId, xmrnostr) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("con_num",res.getString(res.getColumnIndex("con_num")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("ltlocnostr",res.getString(res.getColumnIndex("ltlocnostr")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("con_num")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * All LT consumers of a feeder, keyed by consumer number. The same number under two
     * transformers keeps only the last row read.
     */
    public HashMap<String, HashMap<String,String>> loadAllLTConsumer(String feederId) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from CONSUMERLT where feederid = ?", args(feederId) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("con_num",res.getString(res.getColumnIndex("con_num")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
            hashmap.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
            hashmap.put("ltlocnostr",res.getString(res.getColumnIndex("ltlocnostr")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("con_num")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    public JSONObject getDBObjectLTCons(String consNumber,String feederId, String xmrnostr, String circuitno, String ltlocnostr) throws JSONException {
        List<Object> params = new ArrayList<>();
        params.add(feederId);
        params.add(xmrnostr);
        // Placeholders and parameters must stay in step. A null circuit or location becomes an 'is
        // null' clause with no ?, so nothing is added to params for it. For example, with
        // circuitno null and ltlocnostr "L4", params is [feederId, xmrnostr, "L4", consNumber] for
        // the four ? left in the query.
        if(circuitno != null) params.add(circuitno);
        if(ltlocnostr != null) params.add(ltlocnostr);
        params.add(consNumber);
        // params.toArray() is an Object[], which Java passes to the varargs args as the array
        // itself, so each element is bound in order.
        Cursor res = db.rawQuery( "select * from CONSUMERLT where feederid = ? AND xmrnostr like ? AND "+(circuitno == null?"circuitno is null":"circuitno = ?")+"  AND "+(ltlocnostr == null ? "ltlocnostr is null":"ltlocnostr = ?" )+" AND con_num = ?", args(params.toArray()) );
        res.moveToFirst();
        JSONObject dbObj= new JSONObject();
        while(res.isAfterLast() == false){
            try {
                dbObj.put("con_num",res.getString(res.getColumnIndex("con_num")));
                // Prefixing "" turns a NULL coordinate into the text "null", so the latitude and
                // longitude keys are always present. Other NULL columns vanish because put with
                // null removes the key.
                dbObj.put("latitude",""+res.getString(res.getColumnIndex("latitude")));
                dbObj.put("longitude",""+res.getString(res.getColumnIndex("longitude")));
                dbObj.put("feederid",res.getString(res.getColumnIndex("feederid")));
                dbObj.put("xmrnostr",res.getString(res.getColumnIndex("xmrnostr")));
                // circuitno and ltlocnostr appear only when the caller filtered on them, so a
                // consumer read with nulls has neither key.
                if(circuitno != null) dbObj.put("circuitno",res.getString(res.getColumnIndex("circuitno")));
                if(ltlocnostr != null) dbObj.put("ltlocnostr",res.getString(res.getColumnIndex("ltlocnostr")));
                dbObj.put("serverid",res.getString(res.getColumnIndex("serverid")));
                // If attribute does not parse as JSON, the catch keeps the keys put so far and
                // returns the object without attribute.
                dbObj.put("attribute",new JSONObject(res.getString(res.getColumnIndex("attribute"))));
            }catch (Exception e){

            }
            break;
        }
        res.close();
        return dbObj;
    }

    /**
     * attribute is not set here, so it starts as NULL. Until updateHTConsumer stores one,
     * getDBObjectHTCons cannot parse it and returns the object without attribute. Nothing checks
     * for an existing consumer number, so repeated calls add duplicate rows.
     */
    public boolean insertHTConsumer( String consNo,  LatLng point,  String feederId, String htLocNoStr,Integer serverid){

        ContentValues contentValues = new ContentValues();
        contentValues.put("con_num",consNo);
        contentValues.put("latitude",point.latitude);
        contentValues.put("longitude",point.longitude);
        contentValues.put("feederid",feederId);
        contentValues.put("htlocnostr",htLocNoStr);
        contentValues.put("serverid",serverid);

        long in = db.insert("CONSUMERHT", null, contentValues);
        return in !=-1 ;
    }

    /**
     * con_num is written with the same consNo it is matched on, so in effect only attribute
     * changes. The method returns true whether or not a row matched.
     */
    public boolean updateHTConsumer( String feederId, String consNo, String attrib ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("con_num",consNo);
        contentValues.put("attribute",attrib);
        db.update("CONSUMERHT",contentValues,"feederid = ?  AND con_num = ? ",new String[]{feederId,consNo});
        return true;
    }

    /**
     * Sets serverid on the consumer under the given HT location. Location and number are matched
     * with LIKE, and the method always returns true.
     */
    public boolean updateHTConsumerSerID(String consumerno, String feederId, String locNoStr, String serverID ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid", serverID);
        db.update("CONSUMERHT",contentValues,"feederid = ?  AND htlocnostr like ? AND  con_num like ?",new String[]{feederId,locNoStr,consumerno});
        return true;
    }

    /**
     * Deletes the consumer number from every HT location of the feeder and returns how many rows
     * went.
     */
    public Integer deleteHTConsumer(String feederId,String consNo){
        return db.delete("CONSUMERHT","feederid = ? AND con_num = ? ",new String[]{feederId,consNo});
    }

    /**
     * Clears all HT consumers of the feeder.
     */
    public Integer deleteHTConsumer(String feederId){
        return db.delete("CONSUMERHT","feederid = ? ",new String[]{feederId});
    }

    /**
     * htlocnostr is compared with =, so the location must match exactly, including case. Results
     * are keyed by consumer number and the last duplicate wins.
     */
    public HashMap<String, HashMap<String,String>> loadHTConsumer(String feederId, String htlocnostr) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from CONSUMERHT where feederid = ?  AND htlocnostr = ?", args(feederId, htlocnostr) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("con_num",res.getString(res.getColumnIndex("con_num")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("htlocnostr",res.getString(res.getColumnIndex("htlocnostr")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("con_num")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * Every HT consumer of the feeder, keyed by consumer number. A number found under two HT
     * locations keeps only the last row read.
     */
    public HashMap<String, HashMap<String,String>> loadAllHTConsumer(String feederId) {
        HashMap<String, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from CONSUMERHT where feederid = ?", args(feederId) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("con_num",res.getString(res.getColumnIndex("con_num")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("htlocnostr",res.getString(res.getColumnIndex("htlocnostr")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getString(res.getColumnIndex("con_num")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * Returns an empty object when nothing matches. The "" prefix keeps NULL coordinates as the
     * text "null", and an unparsable attribute is left out.
     */
    public JSONObject getDBObjectHTCons(String consNumber,String feederId,String htlocnostr) throws JSONException {
        Cursor res = db.rawQuery( "select * from CONSUMERHT where feederid = ? AND  htlocnostr = ? AND con_num = ?", args(feederId, htlocnostr, consNumber) );
        res.moveToFirst();
        JSONObject dbObj= new JSONObject();
        while(res.isAfterLast() == false){
            try {
                dbObj.put("con_num",res.getString(res.getColumnIndex("con_num")));
                dbObj.put("latitude",""+res.getString(res.getColumnIndex("latitude")));
                dbObj.put("longitude",""+res.getString(res.getColumnIndex("longitude")));
                dbObj.put("feederid",res.getString(res.getColumnIndex("feederid")));
                dbObj.put("htlocnostr",res.getString(res.getColumnIndex("htlocnostr")));
                dbObj.put("serverid",res.getString(res.getColumnIndex("serverid")));
                dbObj.put("attribute", new JSONObject(res.getString(res.getColumnIndex("attribute"))));

            }catch (Exception e){

            }
            break;
        }
        res.close();
        return dbObj;
    }


    /**
     * direction is a char joined to "" to make a one-character string, so 'x' is stored as "x".
     * indx gives the point's place in the sequence that the reads order by.
     */
    public boolean insertRPointHTUG( LatLng point,  String feederId, String htLocNoStr, int indx, String attrib, char direction, Integer serverid ){
        ContentValues contentValues = new ContentValues();
        contentValues.put("feederid",feederId);
        contentValues.put("htlocnostr",htLocNoStr);
        contentValues.put("direction",""+direction);
        contentValues.put("indx",indx);
        contentValues.put("serverid",serverid);
        contentValues.put("latitude",point.latitude);
        contentValues.put("longitude",point.longitude);
        contentValues.put("attribute",attrib);

        long in = db.insert("ROUTEPOINT_HTUG", null, contentValues);
        return in !=-1 ;
    }

    /**
     * Rows come back sorted by indx, but the result is a HashMap keyed by indx, so callers get
     * points by looking up indx rather than by iterating. A repeated indx keeps the last row read.
     */
    public HashMap<Integer, HashMap<String,String>> getAllRPointHTUG(String feederId, String htlocnostr, String direction) {
        HashMap<Integer, HashMap<String,String>> hash_list = new HashMap<>();
        Cursor res =  db.rawQuery( "select * from ROUTEPOINT_HTUG where feederid = ? AND htlocnostr like ?  AND direction like ? order by indx", args(feederId, htlocnostr, direction) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("htlocnostr",res.getString(res.getColumnIndex("htlocnostr")));
            hashmap.put("direction",res.getString(res.getColumnIndex("direction")));
            hashmap.put("indx",res.getString(res.getColumnIndex("indx")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            hash_list.put(res.getInt(res.getColumnIndex("indx")),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    public HashMap<Integer, HashMap<String,String>> getAllRPointHTUG(String feederId) {
        HashMap<Integer, HashMap<String,String>> hash_list = new HashMap<>();
        // Sorting groups points by location, then direction, then indx. With the position keys
        // below, a caller walking keys 0 to size()-1 sees that order.
        Cursor res =  db.rawQuery( "select * from ROUTEPOINT_HTUG where feederid = ? " +
                " order by htlocnostr,direction,indx", args(feederId) );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            HashMap<String,String> hashmap = new HashMap<>();
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            hashmap.put("htlocnostr",res.getString(res.getColumnIndex("htlocnostr")));
            hashmap.put("direction",res.getString(res.getColumnIndex("direction")));
            hashmap.put("indx",res.getString(res.getColumnIndex("indx")));
            hashmap.put("latitude",res.getString(res.getColumnIndex("latitude")));
            hashmap.put("longitude",res.getString(res.getColumnIndex("longitude")));
            hashmap.put("serverid",res.getString(res.getColumnIndex("serverid")));
            hashmap.put("attribute",res.getString(res.getColumnIndex("attribute")));
            // Keyed by row position, as indx repeats across locations and directions.
            hash_list.put(res.getPosition(),hashmap);
            res.moveToNext();
        }
        res.close();
        return hash_list;
    }

    /**
     * indx goes through args as text, so 7 becomes "7" and still equals the stored integer 7. A
     * null indx becomes "null" and matches nothing, which gives an empty object.
     */
    public JSONObject getDBObjectHTUgRp(String feederId, String htlocnostr, String direction, Integer indx) throws JSONException {
        Cursor res = db.rawQuery( "select * from ROUTEPOINT_HTUG where feederid = ? AND htlocnostr like ?  AND direction like ? AND indx = ? order by indx", args(feederId, htlocnostr, direction, indx) );
        res.moveToFirst();
        JSONObject dbObj= new JSONObject();
        while(res.isAfterLast() == false){
            try {
                dbObj.put("feederid", res.getString(res.getColumnIndex("feederid")));
                dbObj.put("htlocnostr", res.getString(res.getColumnIndex("htlocnostr")));
                dbObj.put("direction", res.getString(res.getColumnIndex("direction")));
                dbObj.put("indx", res.getString(res.getColumnIndex("indx")));
                dbObj.put("latitude", res.getString(res.getColumnIndex("latitude")));
                dbObj.put("longitude", res.getString(res.getColumnIndex("longitude")));
                dbObj.put("serverid", res.getString(res.getColumnIndex("serverid")));
                // An unparsable attribute leaves the object without that key. The other values are
                // strings copied as read.
                dbObj.put("attribute", new JSONObject(res.getString(res.getColumnIndex("attribute"))));
            }catch (Exception e){

            }
            break;
        }
        res.close();
        return dbObj;
    }

    /**
     * Clears all route points of the feeder across every location and direction.
     */
    public Integer deleteRPointHTUG(String feederId){
        return db.delete("ROUTEPOINT_HTUG","feederid = ? ",new String[]{feederId});
    }

    /**
     * Unlike the route point updates, this delete matches location and direction with =, so their
     * case must match exactly. indx arrives as a String and compares numerically through column
     * affinity.
     */
    public Integer deleteRPointHTUG(String feederId,String htlocnostr,String dir,String indx){
        return db.delete("ROUTEPOINT_HTUG","feederid = ? AND htlocnostr = ? AND direction = ? AND indx = ?",args(feederId, htlocnostr, dir, indx));
    }

    /**
     * Sets serverid on one route point. Location and direction use LIKE and indx uses =. The
     * method always returns true.
     */
    public boolean updateRPointHTUGSerID(String feederId, String locNoStr, String direction,Integer indx, String serverID ){

        ContentValues contentValues = new ContentValues();
        contentValues.put("serverid", serverID);
        db.update("ROUTEPOINT_HTUG",contentValues,"feederid = ?  AND htlocnostr like ? AND  direction like ? AND indx = ?", args(feederId, locNoStr, direction, indx));
        return true;
    }

    /**
     * Replaces only attribute on one route point, with the same matching rules as the serverid
     * update. It always returns true.
     */
    public boolean updateRPointHTUG(String feederId, String locNoStr, String direction,Integer indx, String attrib ){

        ContentValues contentValues = new ContentValues();
        contentValues.put("attribute",attrib);
        db.update("ROUTEPOINT_HTUG",contentValues,"feederid = ?  AND htlocnostr like ? AND  direction like ? AND indx = ?", args(feederId, locNoStr, direction, indx));
        return true;
    }

    /**
     * With no where clause, every row of FEEDERSELECTION is overwritten. With only the seeded id 1
     * row, that stores the single current selection. update returns the number of rows changed, so
     * an empty table gives 0, which still passes the -1 test.
     */
    public boolean updateFeederSelection(String company, String circle, String division, String subdivision, String substation, String feeder, String feederId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("company", company);
        contentValues.put("circle", circle);
        contentValues.put("division",division);
        contentValues.put("subdivision",subdivision);
        contentValues.put("substation",substation);
        contentValues.put("feeder",feeder);
        contentValues.put("feederid",feederId);
        return db.update("FEEDERSELECTION",contentValues,null,null)!=-1;
    }

    /**
     * Each null argument is written as SQL NULL. Passing null for all five blanks the single row
     * while keeping it in place. Like the feeder update, this has no where clause and relies on
     * the seeded row.
     */
    public boolean updateUserLogin(String username, String password,String fullname, String design, String office) {
        ContentValues contentValues = new ContentValues();

        if(username ==null){
            contentValues.putNull("username");
        }else {
            contentValues.put("username", username);
        }

        if(password ==null){
            contentValues.putNull("password");
        }else {
            contentValues.put("password", password);
        }

        if(fullname ==null){
            contentValues.putNull("fullname");
        }else{
            contentValues.put("fullname",fullname);
        }

        if(design ==null){
            contentValues.putNull("design");
        }else{
            contentValues.put("design",design);
        }

        if(office ==null){
            contentValues.putNull("office");
        }else{
            contentValues.put("office",office);
        }

        return db.update("USERLOGIN",contentValues,null,null)!=-1;
    }

    /**
     * Reads the seeded row. Before any updateFeederSelection call every value is null, and the map
     * is empty only if the table has no row. feederid comes back exactly as stored, since the
     * column is TEXT.
     */
    public HashMap<String,String> getSelectedFeeder()  {
        Cursor res = db.rawQuery( "select * from FEEDERSELECTION ", null );
        res.moveToFirst();
        HashMap<String,String> hashmap = new HashMap<>();
        while(res.isAfterLast() == false){
            hashmap.put("company",res.getString(res.getColumnIndex("company")));
            hashmap.put("circle",res.getString(res.getColumnIndex("circle")));
            hashmap.put("division",res.getString(res.getColumnIndex("division")));
            hashmap.put("subdivision",res.getString(res.getColumnIndex("subdivision")));
            hashmap.put("substation",res.getString(res.getColumnIndex("substation")));
            hashmap.put("feeder",res.getString(res.getColumnIndex("feeder")));
            hashmap.put("feederid",res.getString(res.getColumnIndex("feederid")));
            break;
        }
        res.close();
        return hashmap;
    }

    /**
     * Returns the single login row. All values are null until updateUserLogin writes them, and the
     * break copies only the first row if more exist.
     */
    public HashMap<String,String> getLoggedInUser()  {
        Cursor res = db.rawQuery( "select * from USERLOGIN ", null );
        res.moveToFirst();
        HashMap<String,String> hashmap = new HashMap<>();
        while(res.isAfterLast() == false){

            hashmap.put("username",res.getString(res.getColumnIndex("username")));
            hashmap.put("password",res.getString(res.getColumnIndex("password")));
            hashmap.put("fullname",res.getString(res.getColumnIndex("fullname")));
            hashmap.put("design",res.getString(res.getColumnIndex("design")));
            hashmap.put("office",res.getString(res.getColumnIndex("office")));
            break;
        }
        res.close();
        return hashmap;
    }


}
