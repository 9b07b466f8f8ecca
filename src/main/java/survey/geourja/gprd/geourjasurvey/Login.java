/*
 * Login screen for the survey app: it either reopens a saved session or sends the typed
 * credentials to the server, then opens Home. onCreate builds the views and DBHelper in
 * initControl before checkLogin reads the stored user, so that order must hold. A successful login
 * stores the user's office level (company, circle, division, subdivision) and profile in both
 * DBHelper and default SharedPreferences, which checkLogin later reads back. Both paths call
 * updateFormFields to load the survey form definition into SurveyFieldsSingleton before Home
 * starts, and they share one ProgressDialog through showDialog and hideDialog.
 */
package survey.geourja.gprd.geourjasurvey;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields hold the form views, the shared dialog and the last submitted credentials,
 * read later by the asynchronous request callbacks.
 */
public class Login extends AppCompatActivity {

    EditText log_txtUname, log_txtPass;
    Spinner log_spnCmp;

    private DBHelper dbObj;
    private ProgressDialog pDialog;

    /**
     * Filled at each login click so getParams and onResponse use the values that were sent, not
     * whatever the form holds when the reply arrives.
     */
    private String companyName;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these calls cannot move
        // below it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // initControl creates dbObj, which checkLogin uses at once, so this order is required.
        initControl();
        checkLogin();
    }

    /**
     * Sends a POST with company, employee number and password, then handles the reply in
     * onResponse or onErrorResponse on a later callback, so this method returns before the login
     * finishes.
     */
    public void btnLogin_click(View v) {

        // The message is set here because showDialog(null) keeps whatever message is already set;
        // hideDialog later resets it to "Please wait...".
        pDialog.setMessage("Logging in ...");
        showDialog(null);

        companyName = log_spnCmp.getSelectedItem().toString();
        username = log_txtUname.getText().toString();
        password = log_txtPass.getText().toString();

        // The endpoint is the serverAPI string resource with the operation name appended.
        String LOGIN_URL = getString(R.string.serverAPI) + "easysurvey_validateLogin";

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                LOGIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws if "error" is missing, which sends control to the
                            // JSONException branch below.
                            boolean error = jObj.getBoolean("error");
                            if (!error) {
                                Intent intent = new Intent(Login.this, Home.class);
                                // Only the most specific level in the reply is checked; each
                                // branch assumes every broader level is also present, and a
                                // missing one throws JSONException. Levels below the one found are
                                // stored as "" so checkLogin leaves them out of the Intent.
                                if (jObj.has("subdivision"))
                                {
                                    intent.putExtra("subdivision",jObj.getString("subdivision"));
                                    intent.putExtra("division",jObj.getString("division"));
                                    intent.putExtra("circle",jObj.getString("circle"));
                                    intent.putExtra("company",jObj.getString("company"));
                                    // Levels the reply does not carry go to DBHelper as null,
                                    // along with three trailing nulls in every branch.
                                    dbObj.updateFeederSelection(jObj.getString("company"),jObj.getString("circle")
                                            ,jObj.getString("division"),jObj.getString("subdivision")
                                            ,null,null,null);

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("subdivision",jObj.getString("subdivision")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("division",jObj.getString("division")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("circle",jObj.getString("circle")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("company",jObj.getString("company")).apply();
                                }
                                else if (jObj.has("division"))
                                {
                                    intent.putExtra("division",jObj.getString("division"));
                                    intent.putExtra("circle",jObj.getString("circle"));
                                    intent.putExtra("company",jObj.getString("company"));
                                    dbObj.updateFeederSelection(jObj.getString("company"),jObj.getString("circle")
                                            ,jObj.getString("division"),null,null,null,null);

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("subdivision","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("division",jObj.getString("division")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("circle",jObj.getString("circle")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("company",jObj.getString("company")).apply();
                                }
                                else if (jObj.has("circle"))
                                {
                                    intent.putExtra("circle",jObj.getString("circle"));
                                    intent.putExtra("company",jObj.getString("company"));
                                    dbObj.updateFeederSelection(jObj.getString("company"),jObj.getString("circle")
                                            ,null,null,null,null,null);

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("subdivision","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("division","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("circle",jObj.getString("circle")).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("company",jObj.getString("company")).apply();
                                }
                                else if (jObj.has("company"))
                                {
                                    intent.putExtra("company",jObj.getString("company"));
                                    dbObj.updateFeederSelection(jObj.getString("company"),null
                                            ,null,null,null,null,null);

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("subdivision","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("division","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("circle","").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("company",jObj.getString("company")).apply();
                                }

                                // The stored username is the first two letters of the chosen
                                // company plus the typed number, for example "UGVCL" and "1234"
                                // give "UG1234", while getParams sends the number without this
                                // prefix.
                                intent.putExtra("username", companyName.substring(0,2) + username);

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("username", companyName.substring(0,2) + username).apply();

                                intent.putExtra("password", password);

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("password", password).apply();

                                intent.putExtra("fullname", jObj.getString("fullname"));

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("fullname", jObj.getString("fullname")).apply();

                                intent.putExtra("office", jObj.getString("office"));

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("office", jObj.getString("office")).apply();

                                intent.putExtra("design", jObj.getString("design"));

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("design", jObj.getString("design")).apply();

                                // Saves the session so checkLogin can skip the form on a later
                                // launch; it needs a non-null username and password there.
                                dbObj.updateUserLogin(companyName.substring(0,2) + username, password,
                                        jObj.getString("fullname"),jObj.getString("design"),jObj.getString("office"));
                                hideDialog();

                                // Starts the form-field download before Home opens; Home is
                                // started without waiting for that reply.
                                updateFormFields();

                                startActivity(intent);

                            } else {
                                // Error in login. Get the error message
                                hideDialog();
                                // A reply with error true must carry "error_msg", or the
                                // JSONException branch shows the generic message instead.
                                String errorMsg = jObj.getString("error_msg");
                                Toast.makeText(getApplicationContext(),
                                        errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            hideDialog();
                            e.printStackTrace();
                            // Any malformed reply or missing key on the success path ends here, so
                            // this toast also covers server replies that are not a credential
                            // failure.
                            Toast.makeText(getApplicationContext(), "Username or Password is wrong..!", Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideDialog();
                        // Network and HTTP failures show Volley's error text and leave the user on
                        // this screen.
                        Toast.makeText(Login.this, error.toString(),
                                Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("emp_no", username);
                params.put("pass", password);
                params.put("cmp_name", companyName);
                return params;
            }
        };

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Opens Home straight away when DBHelper holds a stored username and password, without
     * contacting the login endpoint.
     */
    public void checkLogin()
    {
        HashMap<String, String> logUser = dbObj.getLoggedInUser();

        if (logUser.get("username")!=null && logUser.get("password")!=null)
        {
            updateFormFields();

            Intent intent = new Intent(this, Home.class);

            // Only non-empty levels become extras, so an empty preference means that level was not
            // assigned at login.
            if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("subdivision","").isEmpty())
            {
                intent.putExtra("subdivision",
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("subdivision",""));
            }
            if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("division","").isEmpty())
            {
                intent.putExtra("division",
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("division",""));
            }
            if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("circle","").isEmpty())
            {
                intent.putExtra("circle",
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("circle",""));
            }
            if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("company","").isEmpty())
            {
                intent.putExtra("company",
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("company",""));
            }

            // Profile values come from DBHelper, while the office levels above come from
            // SharedPreferences; both were written by the same successful login.
            intent.putExtra("username", logUser.get("username"));
            intent.putExtra("fullname", logUser.get("fullname"));
            intent.putExtra("office", logUser.get("office"));
            intent.putExtra("design", logUser.get("design"));
            intent.putExtra("password", logUser.get("password"));

            startActivity(intent);
        }
    }

    /**
     * Binds the views, creates the shared dialog and DBHelper, and fills the company spinner.
     */
    private void initControl() {
        log_txtUname = (EditText) findViewById(R.id.log_txtUname);
        log_txtPass = (EditText) findViewById(R.id.log_txtPass);
        log_spnCmp = (Spinner) findViewById(R.id.log_spnCmp);

        pDialog = new ProgressDialog(this);
        dbObj = DBHelper.getInstance(this);

        // Every entry has at least two letters, which the substring(0,2) prefix in btnLogin_click
        // relies on.
        String[] comapany = new String[]{"UGVCL", "DGVCL", "MGVCL", "PGVCL"};

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.extra_login_spinner, comapany);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.extra_login_spinner);

        log_spnCmp.setAdapter(spinnerArrayAdapter);

    }

    /**
     * Downloads the survey form definition and always puts it in
     * SurveyFieldsSingleton.formFieldJson, while SharedPreferences is overwritten only when the
     * server version is newer. On a network error it falls back to the cached copy.
     */
    private void updateFormFields() {
        // Called after hideDialog in the login path, so the dialog shows "Please wait..." here.
        showDialog(null);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                getString(R.string.josnAttrib),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideDialog();
                        try {
                            JSONObject jObj = new JSONObject(response);

                            Double ver = jObj.getDouble("Version");
                            // No stored version counts as 0, so the first successful download is
                            // always cached; for example, stored "1.0" and server 1.5 gives 1.0 <
                            // 1.5 and the cache is replaced.
                            Double curVer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("curVerSurveyFields", "").isEmpty() ? 0 : Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("curVerSurveyFields", ""));

                            // getInstance is called before the static field is assigned so that
                            // the singleton exists first.
                            SurveyFieldsSingleton.getInstance(getApplicationContext());
                            SurveyFieldsSingleton.formFieldJson = jObj;

                            // Cache the fields only when the server has a newer version
                            if (curVer < ver) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .edit()
                                        .putString("curVerSurveyFields", ver.toString())
                                        .apply();

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .edit()
                                        .putString("surveyFields", jObj.toString())
                                        .apply();
                            }
                        } catch (JSONException je) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideDialog();
                        Toast.makeText(Login.this, error.toString(),
                                Toast.LENGTH_LONG).show();
                        try {
                            // Reads the last cached definition; if it holds no valid JSON the
                            // parse fails and its message is shown, leaving formFieldJson
                            // unchanged.
                            String defaultJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("surveyFields", "");
                            SurveyFieldsSingleton.getInstance(getApplicationContext());
                            SurveyFieldsSingleton.formFieldJson = new JSONObject(defaultJson);

                        } catch (JSONException je) {
                            Toast.makeText(getApplicationContext(), je.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        //adding our stringrequest to queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Does nothing if the dialog is already showing, so a second call cannot replace its message;
     * null keeps the current message.
     */
    private void showDialog(String msg) {
        if (!pDialog.isShowing()) {
            if (msg != null) {
                pDialog.setMessage(msg);
            }
            pDialog.show();
        }
    }

    /**
     * Resets the message so the next showDialog(null) shows the generic text instead of "Logging
     * in ...".
     */
    private void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.setMessage("Please wait...");
            pDialog.dismiss();
        }
    }
}
