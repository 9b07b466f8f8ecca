/*
 * Shows a hybrid map that follows GPS fixes. onCreate loads the map fragment and asks for the map
 * asynchronously. onMapReady keeps the map, turns on the my-location layer when fine location is
 * granted, and registers this activity for GPS updates. onLocationChanged then centres the camera
 * on each fix, and onDestroy unregisters the listener.
 */
package survey.geourja.gprd.geourjasurvey;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map screen that follows the device's GPS fix, as the survey screens do.
 */
public class MyLocationActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {
    /**
     * The minimum gap between GPS updates, in milliseconds. The HT survey test idles 4 s before
     * each simulated fix to get past this gap.
     */
    private static final long MIN_TIME = 3000;
    /**
     * The minimum movement in metres before another update is delivered.
     */
    private static final float MIN_DISTANCE = 0.7f;

    /**
     * This is null until onMapReady runs. onLocationChanged can still rely on it, because updates
     * are requested only after this field is set.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Without the permission the blue dot stays off. requestLocationUpdates then throws, and
        // the catch below shows that error as a toast instead of crashing.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is used, so there are no network-based fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onMapReady, so the location service no longer calls
        // back into a destroyed activity.
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Zoom 20 is close street level. Because the call animates, the camera ends on the exact
        // fix.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 20));
    }

    /**
     * Provider status and enable/disable events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
