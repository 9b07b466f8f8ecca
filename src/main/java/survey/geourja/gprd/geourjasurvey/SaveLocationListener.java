/*
 * Dialog button handler that, when clicked, asks the activity's currently selected HT location to
 * save itself to the server.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.DialogInterface;

class SaveLocationListener implements DialogInterface.OnClickListener {
    final HTSurveyActivity activity;
    SaveLocationListener(HTSurveyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.selectedLoc.saveLocationToServer();
    }
}
