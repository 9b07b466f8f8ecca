package survey.geourja.gprd.geourjasurvey;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the survey server's web dashboard for the logged-in user (extras username, password and
 * company, as Home passes them).
 */
public class WebDashboardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.serverAPI) + "easysurvey_dashboard?emp_no=" + Uri.encode(getIntent().getStringExtra("username"))
                + "&pass=" + Uri.encode(getIntent().getStringExtra("password"))
                + "&cmp_name=" + Uri.encode(getIntent().getStringExtra("company")));
    }
}
