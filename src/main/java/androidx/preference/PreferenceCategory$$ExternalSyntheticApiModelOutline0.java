/*
 * Static factory methods that each call one Android platform constructor and return the new
 * object, so callers reach ad-selection, window-insets and accessibility types through plain
 * static calls.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static ReportImpressionRequest m(long j, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(j, adSelectionConfig);
    }

    public static WindowInsets.Builder m_2() {
        return new WindowInsets.Builder();
    }

    /**
     * The builder starts from the given insets' values, whereas m_2 starts from an empty builder.
     */
    public static WindowInsets.Builder m(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    /**
     * The map is raw-typed, so key and value types are not checked at compile time.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Empty body, so a call has no effect.
     */
    public static void m_3() {
    }
}
