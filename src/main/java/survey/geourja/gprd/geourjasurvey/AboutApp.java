/*
 * Shows the attribute version from the shared survey form-field JSON on the about screen. The
 * label keeps its layout text when that JSON is null, has no "Version" key, or the value cannot be
 * read as a number.
 */
package survey.geourja.gprd.geourjasurvey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONObject;

public class AboutApp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        SurveyFieldsSingleton s = SurveyFieldsSingleton.getInstance(this);
        JSONObject jobj=s.formFieldJson;
        if(jobj!=null) {
            try {
                if (jobj.has("Version")) {
                    // getDouble also accepts a numeric string. Any failure lands in the empty
                    // catch, so the screen still opens.
                    Double latestVer=jobj.getDouble("Version");
                    TextView txtAtrbver= (TextView) findViewById(R.id.abt_txtAtrbVer);
                    txtAtrbver.setText("Attribute Version : "+latestVer.toString());
                }
            }catch (Exception e){

            }

        }
    }
}
