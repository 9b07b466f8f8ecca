/*
 * Builds survey forms at runtime from the shared JSON definition in formFieldJson and reads the
 * answers back as JSON attribute objects. Each draw method takes a section ("HT Line Survey", "LT
 * Line Survey" or "LT Consumer") and an array named by the location type, then adds one labelled
 * spinner row and a separator per entry. Each getAttrib method walks the same entries, plus a
 * second array picked by a line-type spinner's current value, and finds each spinner by its tag.
 * formFieldJson must be assigned before any draw or getAttrib call. The row helpers at the end
 * expect rows whose second child is a spinner, each followed by one separator.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFieldsSingleton {
    private static SurveyFieldsSingleton mInstance;
    /**
     * Replaced on every getInstance call, so inflation and toasts always use the context most
     * recently passed in.
     */
    private static Context mCtx;
    /**
     * Expected shape is section name → array name → array of items with "tag", "lbl", "opt"
     * (pipe-separated choices) and "flgLineType". Only JSONException is caught below, so while
     * this is null the draw and getAttrib methods throw NullPointerException.
     */
    public static JSONObject formFieldJson = null;
    /**
     * Attached only to spinners whose item has flgLineType true, and read when the spinner is
     * created, so a later assignment does not reach spinners already drawn.
     */
    public static AdapterView.OnItemSelectedListener spinerItemChangeListner = null;

    private SurveyFieldsSingleton(Context context) {
        mCtx = context;
    }

    /**
     * The instance is created once, but the context is still overwritten on each call, including
     * calls that only fetch the existing instance.
     */
    public static synchronized SurveyFieldsSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SurveyFieldsSingleton(context);
        }
        mCtx = context;
        return mInstance;
    }

    public void drawFormHTLine(LinearLayout form,String locationType){
        // Unlike the getAttrib methods, this check does not reject "--select--", so that value
        // goes to the JSON lookup. An unknown type fails in getJSONArray before any row is added.
        if(form!=null && locationType!=null && !locationType.equals("") ){
            try{
                JSONArray jArr=formFieldJson.getJSONObject("HT Line Survey").getJSONArray(locationType);
                for(int i=0;i<jArr.length();i++){
                    JSONObject formItm=jArr.getJSONObject(i);
                    createSpnr(form,formItm.getString("tag"),formItm.getString("lbl"),formItm.getString("opt"),formItm.getBoolean("flgLineType"));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null after a toast for a bad location type, an unanswered field or a JSON error. It
     * returns the filled object only when every required spinner holds a real choice.
     */
    public JSONObject getAttribHTLine(LinearLayout form,String locationType){
        if(form!=null && locationType!=null && !locationType.equals("") && !locationType.equals("--select--") ){
            try{
                JSONArray jArr=formFieldJson.getJSONObject("HT Line Survey").getJSONArray(locationType);
                JSONObject atrib=new JSONObject();
                for(int i=0;i<jArr.length();i++){
                    JSONObject formItm=jArr.getJSONObject(i);
                    Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                    // An empty choice or the placeholder counts as unanswered. The first such
                    // field stops the method, so a partly filled object is never returned.
                    if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                        Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                        return null;
                    }
                    atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                }
                // Gentry has no line-type fields. For every other type, the line_type spinner's
                // value plus the suffix " Line" names the second array, e.g. a selection "X" reads
                // the array "X Line".
                if(!locationType.equals("Gentry")){
                    Spinner spLineType=(Spinner) form.findViewWithTag("line_type");
                    JSONArray jArrLine=formFieldJson.getJSONObject("HT Line Survey").getJSONArray(spLineType.getSelectedItem().toString()+" Line");
                    for(int i=0;i<jArrLine.length();i++){
                        JSONObject formItm=jArrLine.getJSONObject(i);
                        Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                        if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                            Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                            return null;
                        }
                        atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                    }
                }
                return atrib;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(mCtx,"Please Select : Location Type",Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    public void drawFormLTLine(LinearLayout form,String locationType){
        if(form!=null && locationType!=null && !locationType.equals("") ){
            try{
                JSONArray jArr=formFieldJson.getJSONObject("LT Line Survey").getJSONArray(locationType);
                for(int i=0;i<jArr.length();i++){
                    JSONObject formItm=jArr.getJSONObject(i);
                    createSpnr(form,formItm.getString("tag"),formItm.getString("lbl"),formItm.getString("opt"),formItm.getBoolean("flgLineType"));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as getAttribHTLine, except that no location type is exempt. The line_type value is
     * used as the array name unchanged, with no suffix.
     */
    public JSONObject getAttribLTLine(LinearLayout form,String locationType){
        if(form!=null && locationType!=null && !locationType.equals("") && !locationType.equals("--select--")){
            try{
                JSONArray jArr=formFieldJson.getJSONObject("LT Line Survey").getJSONArray(locationType);
                JSONObject atrib=new JSONObject();
                for(int i=0;i<jArr.length();i++){
                    JSONObject formItm=jArr.getJSONObject(i);
                    Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                    if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                        Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                        return null;
                    }
                    atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                }

                Spinner spLineType=(Spinner) form.findViewWithTag("line_type");
                // The line_type spinner must already be on the form, because its selected text is
                // used directly as the array key.
                JSONArray jArrLine=formFieldJson.getJSONObject("LT Line Survey").getJSONArray(spLineType.getSelectedItem().toString());
                for(int i=0;i<jArrLine.length();i++){
                    JSONObject formItm=jArrLine.getJSONObject(i);
                    Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                    if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                        Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                        return null;
                    }
                    atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                }
                return atrib;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(mCtx,"Please Select : Location Type",Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Has no form or type guard, so a missing section or type only shows as a printed
     * JSONException, with nothing drawn.
     */
    public void drawFormLTCons(LinearLayout form,String locationType){
        try{
            JSONArray jArr=formFieldJson.getJSONObject("LT Consumer").getJSONArray(locationType);
            for(int i=0;i<jArr.length();i++){

                JSONObject formItm=jArr.getJSONObject(i);
                createSpnr(form,formItm.getString("tag"),formItm.getString("lbl"),formItm.getString("opt"),formItm.getBoolean("flgLineType"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Same flow for consumers. The second array is chosen by the spinner tagged
     * lt_service_line_type, and a bad location type shows "Invalid Input".
     */
    public JSONObject getAttribLTCons(LinearLayout form,String locationType){
        if(form!=null && locationType!=null && !locationType.equals("") && !locationType.equals("--select--") ){
            try{
                JSONArray jArr=formFieldJson.getJSONObject("LT Consumer").getJSONArray(locationType);
                JSONObject atrib=new JSONObject();
                for(int i=0;i<jArr.length();i++){
                    JSONObject formItm=jArr.getJSONObject(i);
                    Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                    if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                        Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                        return null;
                    }
                    atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                }

                Spinner spLineType=(Spinner) form.findViewWithTag("lt_service_line_type");
                JSONArray jArrLine=formFieldJson.getJSONObject("LT Consumer").getJSONArray(spLineType.getSelectedItem().toString());
                for(int i=0;i<jArrLine.length();i++){
                    JSONObject formItm=jArrLine.getJSONObject(i);
                    Spinner sp=(Spinner) form.findViewWithTag(formItm.getString("tag"));
                    if(sp.getSelectedItem().toString().equals("") || sp.getSelectedItem().toString().equals("--select--")){
                        Toast.makeText(mCtx,"Please Select : "+formItm.getString("lbl"),Toast.LENGTH_SHORT).show();
                        return null;
                    }
                    atrib.put(formItm.getString("tag"),sp.getSelectedItem().toString());
                }
                return atrib;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(mCtx,"Invalid Input",Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    private Spinner createSpnr(LinearLayout container,String tag,String lbl,String opt,Boolean lineTypeAtrib){
        // Inflated without a parent, so it can be added to any container. The layout must contain
        // views tagged "spnr" and "lbl".
        View layout = LayoutInflater.from(mCtx).inflate(R.layout.lay_option, null);
        Spinner spinner=(Spinner) layout.findViewWithTag("spnr");
        // split takes a regex, so the pipe is escaped. For example "--select--|A|B" gives three
        // choices, and the first one is selected by default.
        String[] opts=opt.split("\\|");
        ArrayAdapter<String> aa = new ArrayAdapter<String >(mCtx,android.R.layout.simple_spinner_item,opts);
        aa.setDropDownViewResource(R.layout.extra_option_spinner);
        spinner.setAdapter(aa);
        // Retagging replaces "spnr" with the field tag. getAttrib, removeViewByTagname and
        // setSpnnerBulk rely on this tag to locate the spinner.
        spinner.setTag(tag);
        if(lineTypeAtrib){
            spinner.setOnItemSelectedListener(spinerItemChangeListner);
        }
        TextView optLbl=(TextView) layout.findViewWithTag("lbl");
        optLbl.setText(lbl);
        container.addView(layout);
        // A 5px grey divider added right after each row. removeViewByTagname removes it together
        // with its row, as a pair.
        View view = new View(mCtx);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        view.setBackgroundColor(Color.parseColor("#e5e5e5"));
        container.addView(view);
        return spinner;
    }

    /**
     * Builds the same row-plus-divider pair around a text field tagged "edt", which is retagged
     * with the field tag. The row-walking methods below cast a row's second child to Spinner, so
     * they expect rows built by createSpnr.
     */
    private EditText createText(LinearLayout container,String tag,String lbl){
        View layout = LayoutInflater.from(mCtx).inflate(R.layout.lay_option_edittext, null);
        EditText editText=(EditText) layout.findViewWithTag("edt");
        editText.setTag(tag);
        TextView optLbl=(TextView) layout.findViewWithTag("lbl");
        optLbl.setText(lbl);
        container.addView(layout);
        View view = new View(mCtx);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        view.setBackgroundColor(Color.parseColor("#e5e5e5"));
        container.addView(view);
        return editText;
    }

    public void removeViewByTagname(LinearLayout lay,String tag){
        if(lay!=null && tag!=null && !tag.equals("")){
            // Dividers are plain Views, so the instanceof test skips them and only option rows are
            // inspected.
            for(int i=0;i<lay.getChildCount();i++){
                if(lay.getChildAt(i) instanceof LinearLayout){
                    LinearLayout rw=(LinearLayout) lay.getChildAt(i);
                    Spinner sp=(Spinner)rw.getChildAt(1);
                    if(sp.getTag().toString().equals(tag)){
                        // removes the option row and the separator line after it
                        lay.removeViews(i,2);
                    }
                }
            }
        }
    }

    /**
     * Restores saved answers by looking up each row spinner's tag in attrb. line_type is skipped
     * and keeps its current selection.
     */
    public void setSpnnerBulk(LinearLayout lay,JSONObject attrb){
        for(int i=0;i<lay.getChildCount();i++){
            if(lay.getChildAt(i) instanceof  LinearLayout){
                LinearLayout rw=(LinearLayout) lay.getChildAt(i);
                Spinner sp=(Spinner)rw.getChildAt(1);
                if(!sp.getTag().equals("line_type")) {
                    try {
                        // A tag missing from attrb throws here. The catch shows its message as a
                        // toast, and the loop moves on to the next row.
                        setSpnner(sp, attrb.getString(sp.getTag().toString()));
                    } catch (Exception e) {
                        Toast.makeText(mCtx, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the selected text of the first row spinner with the given tag, or "" when the
     * arguments are empty or no row matches.
     */
    private String getSpinnerValByTagname(LinearLayout lay,String tag){
        if(lay!=null && tag!=null && !tag.equals("")){
            for(int i=0;i<lay.getChildCount();i++){
                if(lay.getChildAt(i) instanceof LinearLayout){
                    LinearLayout rw=(LinearLayout) lay.getChildAt(i);
                    Spinner sp=(Spinner)rw.getChildAt(1);
                    if(sp.getTag().toString().equals(tag)){
                        return sp.getSelectedItem().toString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Selects the first adapter item whose text equals value, e.g. with items
     * "--select--","A","B", the value "B" selects index 2. With no match, a null spinner or an
     * empty adapter, the selection stays as it was.
     */
    public void setSpnner(Spinner spnr,String value){
        SpinnerAdapter adap=spnr!=null?spnr.getAdapter():null;
        if(spnr!=null && spnr.getAdapter()!=null && !spnr.getAdapter().isEmpty()){
            for(int i=0; i<adap.getCount();i++){
                if(adap.getItem(i).toString().equals(value)){
                    // Passing false jumps straight to the item without animating the change.
                    spnr.setSelection(i,false);
                    break;
                }
            }
        }
    }
}
