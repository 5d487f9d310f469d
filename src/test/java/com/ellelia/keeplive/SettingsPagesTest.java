/*
 * Checks the module's settings-page and status calls: the reply code or flag each answers and the
 * Activity intent each starts, under Robolectric's package manager, build, power, overlay and
 * notification shadows. resolvable makes an action resolve to a settings activity, and
 * assertPackagePageStarted checks that the next started page carries an action and this app's
 * package: URI. In these tests code 0 comes with a started page, 3 when the page is missing, and 2
 * when a battery request finds no page to open. ShadowBuild.setManufacturer picks which
 * maker-specific branch the module takes.
 */
package com.ellelia.keeplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

public class SettingsPagesTest extends ModuleTestBase {

    private void resolvable(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Page";
        // Registers the bare action, so intents with only that action resolve; without it they
        // resolve to nothing here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** The next started activity is the page of that action for this package. */
    private void assertPackagePageStarted(String action) {
        // If nothing was started this is null and the next line throws instead of failing an
        // assertion.
        Intent page = nextStartedActivity();
        assertEquals(action, page.getAction());
        // For this app the expected data is package:<its package name>.
        assertEquals(Uri.parse("package:" + app.getPackageName()), page.getData());
    }

    @Test
    public void systemAndBatteryUsagePagesStartWhenResolvableElseCode3() {
        module.openSystemSetting(callback);
        module.openPowerUsageSummary(callback);
        // With neither page resolvable both calls answer 3 and start nothing.
        assertEquals(3, replies.get(0).getIntValue("code"));
        assertEquals(3, replies.get(1).getIntValue("code"));
        assertNull(nextStartedActivity());

        resolvable(Settings.ACTION_SETTINGS);
        resolvable(Intent.ACTION_POWER_USAGE_SUMMARY);
        module.openSystemSetting(callback);
        // Once resolvable, each call answers 0 and its page is popped before the next call.
        assertEquals(0, reply().getIntValue("code"));
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
        module.openPowerUsageSummary(callback);
        assertEquals(0, reply().getIntValue("code"));
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, nextStartedActivity().getAction());
    }

    @Test
    public void openSettingStartsAppDetailsPage() {
        module.openSetting(callback);

        // The flag is read under the key falg, as the module sends it.
        assertTrue(reply().getBooleanValue("falg"));
        assertPackagePageStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void whiteListGuideNamesServiceAndLeadsToAutoStartPage() {
        ShadowBuild.setManufacturer("Xiaomi");
        module.gotoWhiteList(callback);

        assertEquals(0, reply().getIntValue("code"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text must contain this name with a space on each side.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 推送服务 "));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the started page is read.
        ShadowLooper.idleMainLooper();
        assertEquals("com.miui.securitycenter", nextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void batteryOptimisationStatusAndRequest() {
        PowerManager powerManager = app.getSystemService(PowerManager.class);
        module.isIgnoringBatteryOptimizations(callback);
        assertFalse(reply().getBooleanValue("flag"));
        // With checkActivities on, starting an intent that resolves to no activity throws, so the
        // request page cannot open and the module answers 2.
        shadowOf(app).checkActivities(true);
        module.requestIgnoreBatteryOptimizations(callback);
        assertEquals("no request dialog here", 2, reply().getIntValue("code"));
        shadowOf(app).checkActivities(false);
        // With checks off the start goes through unresolved, so the request page is started with
        // this app's package URI.
        module.requestIgnoreBatteryOptimizations(callback);
        assertPackagePageStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        module.isIgnoringBatteryOptimizations(callback);
        assertTrue(reply().getBooleanValue("flag"));
        // Once the app is ignoring optimisations the module targets the optimisation list page
        // instead, and answers 2 while that page does not resolve, even with checks off.
        module.requestIgnoreBatteryOptimizations(callback);
        assertEquals("no optimisation list here", 2, reply().getIntValue("code"));
        resolvable(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        module.requestIgnoreBatteryOptimizations(callback);
        assertEquals(0, reply().getIntValue("code"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void powerKeeperPageAnswersMissingOrStarted() {
        // With checks on and no such activity the page is missing, so code 3.
        shadowOf(app).checkActivities(true);
        module.setPowerKeeper(callback);
        assertEquals(3, reply().getIntValue("code"));

        ComponentName powerKeeper = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        // Adding the component makes the explicit intent resolve, so the page starts with this
        // app's package name in the package_name extra.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(powerKeeper);
        module.setPowerKeeper(callback);
        assertEquals(0, reply().getIntValue("code"));
        Intent page = nextStartedActivity();
        assertEquals(powerKeeper, page.getComponent());
        assertEquals(app.getPackageName(), page.getStringExtra("package_name"));
    }

    @Test
    public void autoStartPageByMakerFallsBackToDetailsPage() {
        ShadowBuild.setManufacturer("vivo");
        // Checks are off here, so the maker's component is started without resolving.
        module.startToAutoStartSetting(callback);
        assertEquals("com.vivo.permissionmanager", nextStartedActivity().getComponent().getPackageName());

        shadowOf(app).checkActivities(true);
        ComponentName details = new ComponentName("com.android.settings", "Details");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // With checks on, the maker's page fails and the module falls back to an app details page,
        // which resolves through the filter above: package scheme, default category.
        module.startToAutoStartSetting(callback);
        assertEquals("maker's page missing", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());

        ShadowBuild.setManufacturer("unknown");
        // An unmatched manufacturer goes straight to the details page and answers 0.
        module.startToAutoStartSetting(callback);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());
        assertEquals(0, reply().getIntValue("code"));
    }

    @Test
    public void autoStartStatusIsMinusOneOffXiaomiAndWithoutMiuiAnswer() {
        module.isAutoStart(callback);
        // The default manufacturer gives flag_int -1.
        assertEquals(-1, reply().getIntValue("flag_int"));
        ShadowBuild.setManufacturer("Xiaomi");
        module.isAutoStart(callback);
        // The maker's branch also gives -1 and flag false, since its status query gets no answer
        // in this environment.
        assertEquals(-1, reply().getIntValue("flag_int"));
        assertFalse(reply().getBooleanValue("flag"));
    }

    @Test
    public void versionOfTheApp() {
        PackageInfo info =
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.1.0";
        info.versionCode = 21;

        module.getVersion(callback);

        assertEquals("2.1.0", reply().getString("versionName"));
        assertEquals(21, reply().getIntValue("versionCode"));
        // Expects sdk_int 35, so the test assumes it runs at that SDK level.
        assertEquals(35, reply().getIntValue("sdk_int"));
    }

    @Test
    public void overlayPermissionFlagAndPage() {
        ShadowSettings.setCanDrawOverlays(true);
        module.isAlertWindow(callback);
        assertTrue(reply().getBooleanValue("flag"));
        module.requestAlertWindow(callback);
        // With the permission granted, requestAlertWindow starts no page.
        assertNull("granted: no page", nextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        module.isAlertWindow(callback);
        assertFalse(reply().getBooleanValue("flag"));
        module.requestAlertWindow(callback);
        // Without it, the overlay permission page for this app is started.
        assertPackagePageStarted(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    @Test
    public void notificationPermissionFlagAndSettingsPage() {
        // setNotificationsEnabled drives what the notification manager reports as enabled.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        module.isNotificationEnabled(callback);
        assertFalse(reply().getBooleanValue("flag"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        module.isNotificationEnabled(callback);
        assertTrue(reply().getBooleanValue("flag"));

        module.openNotifySetting(callback);
        Intent page = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        // The notification page names the app through EXTRA_APP_PACKAGE rather than a package URI.
        assertEquals(app.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void notificationListenerAccessFlagAndPage() {
        module.enabledNotificationListeners(callback);
        // With the secure setting absent the module answers false.
        assertFalse("setting absent", reply().getBooleanValue("flag"));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener");
        module.enabledNotificationListeners(callback);
        assertFalse(reply().getBooleanValue("flag"));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:" + app.getPackageName() + "/.listener.NotificationListener");
        module.enabledNotificationListeners(callback);
        assertTrue(reply().getBooleanValue("flag"));

        module.openNotifyListenerSetting(callback);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedActivity().getAction());
    }
}
