/*
 * Tests the BatteryOptimization plugin through the bridge. The first test flips the shadow
 * PowerManager's exemption for the package and checks the request intent. The second makes the
 * host start only activities it can resolve, so the request and then the settings-list fallback
 * can fail.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;

public class BatteryOptimizationPluginTest extends BridgeTest {

    @Test
    public void reportsTheExemptionAndAsksForIt() {
        // The shadow PowerManager reports no exemption until one is set, so the first answer is
        // false.
        assertFalse(call("BatteryOptimization", "isIgnoringBatteryOptimizations", "{}")
            .getJSObject("data").getBool("ignoring"));
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations("hr.privenix.driver", true);
        assertTrue(call("BatteryOptimization", "isIgnoringBatteryOptimizations", "{}")
            .getJSObject("data").getBool("ignoring"));

        // Without activity checking, startActivity succeeds whether or not anything handles the
        // intent, so the request intent itself is recorded.
        assertTrue(call("BatteryOptimization", "requestIgnoreBatteryOptimizations", "{}").getBool("success"));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:hr.privenix.driver", asked.getDataString());
    }

    @Test
    public void fallsBackToTheSettingsListAndRejectsWhenNeitherOpens() {
        // With checkActivities(true), startActivity throws for unresolvable intents, so both the
        // request and the fallback fail and the call rejects.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(call("BatteryOptimization", "requestIgnoreBatteryOptimizations", "{}").getBool("success"));

        // Only the settings-list action gets a handler, so the request still throws and the
        // fallback opens.
        settingsAppHandles(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null);
        assertTrue(call("BatteryOptimization", "requestIgnoreBatteryOptimizations", "{}").getBool("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
