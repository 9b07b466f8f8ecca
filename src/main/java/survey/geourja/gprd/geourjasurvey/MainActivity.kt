/*
 * Provides an Android activity that shows Flutter content using FlutterActivity's defaults.
 */
package survey.geourja.gprd.geourjasurvey

import io.flutter.embedding.android.FlutterActivity

/**
 * The body overrides nothing, so every behavior is inherited unchanged.
 */
class MainActivity: FlutterActivity() {
}
