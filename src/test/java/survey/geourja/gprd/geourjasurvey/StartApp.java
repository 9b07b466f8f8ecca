/*
 * Starts the local survey server from its seed file and launches whichever activity the manifest
 * marks as launcher. Pending main-looper work runs before the window's view tree is drawn into a
 * bitmap and saved as a PNG, and the server is stopped in finally so its port is freed even when
 * launching or drawing throws.
 */
package survey.geourja.gprd.geourjasurvey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import surveyserver.SurveyServer;

/**
 * Starts the app in its host: the survey server stand-in, then the manifest's launcher activity
 * under Robolectric, and writes what the screen shows to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SurveyServer server = new SurveyServer(SurveyServer.PORT, "stubs/surveyserver/seed.json");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher is loaded by class name so this start follows the manifest rather than
            // a fixed class.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs posted work so the window is laid out before its size is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's measured size; with native graphics mode, drawing
            // produces real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which is the project root under the
            // Maven run.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
