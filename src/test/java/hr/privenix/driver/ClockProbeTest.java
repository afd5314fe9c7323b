package hr.privenix.driver;

import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "hr.privenix.driver")
public class ClockProbeTest {
    @Test public void t() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LocationUploadService.class).setAction(LocationUploadService.ACTION_START)
          .putExtra("supabaseUrl", "http://127.0.0.1:1").putExtra("anonKey", "a").putExtra("accessToken", "t").putExtra("driverId", "d");
        LocationUploadService s = Robolectric.buildService(LocationUploadService.class, i).create().startCommand(0, 1).get();
        java.lang.reflect.Field f = LocationUploadService.class.getDeclaredField("lastFixAt");
        f.setAccessible(true);
        System.out.println("PROBE lastFixAt=" + f.get(s) + " real=" + System.currentTimeMillis());
    }
}
