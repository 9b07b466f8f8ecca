package survey.geourja.gprd.geourjasurvey;

import android.content.DialogInterface;

class SaveLocationListener implements DialogInterface.OnClickListener {
    final HTSurveyActivity activity;
    SaveLocationListener(HTSurveyActivity spinnerActivity) {
        this.activity = spinnerActivity;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        // Saves whichever location is selected when the button is tapped; one must be selected.
        activity.selectedLoc.saveLocationToServer();
    }
}
