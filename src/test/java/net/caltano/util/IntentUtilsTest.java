/*
 * Robolectric tests for IntentUtils that call each helper against the test Application and read
 * back what it started from the shadow's queues of started activities and services. The install
 * helper registers a fake launcher activity in the shadow package manager, so the launch, lookup
 * and export checks have something to resolve. The placeDemoApk helper copies a bundled APK into
 * the files directory, so path-based package lookups find a real archive. Tests that place the
 * file first check the case where it is absent, then place it and check again.
 */
package net.caltano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes and returns the next activity intent the application started, or null when none is
     * left, so each call consumes one start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers activity pkg.Main with the given exported flag and permission, plus a
     * MAIN/LAUNCHER filter, so the package manager resolves a launch intent for pkg; e.g.
     * install("com.example.game", true, null) makes com.example.game.Main launchable.
     */
    private void install(String pkg, boolean exported, String permission) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.exported = exported;
        info.permission = permission;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    @Test
    public void parseIntentTurnsDollarExtraIntoBundle() {
        // A string extra whose value starts with $E_ is expected to become a nested Bundle:
        // S.b=$E_S.inner%3Dval yields bundle b holding inner="val" (%3D is the encoded =), while
        // the plain S.a stays a String.
        Intent intent = IntentUtils.parseIntent("intent:#Intent;S.a=plain;S.b=$E_S.inner%3Dval;end");
        assertEquals("val", intent.getBundleExtra("b").getString("inner"));
        assertEquals("plain", intent.getStringExtra("a"));
        // An empty URI must yield null rather than throw.
        assertNull(IntentUtils.parseIntent(""));
    }

    @Test
    public void goHomeStartsHomeScreen() {
        IntentUtils.goHome(app);
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void startServiceReportsWhetherItStarted() {
        Intent intent = new Intent(app, Service.class);
        assertTrue(IntentUtils.startService(app, intent));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        // The started service intent must also carry FLAG_INCLUDE_STOPPED_PACKAGES.
        assertTrue((started.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);

        // This context's startService throws, as the platform does when it refuses a start; the
        // helper must catch the exception and return false, otherwise the test would error.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("not allowed to start service");
            }
        };
        assertFalse(IntentUtils.startService(refusing, intent));
    }

    @Test
    public void openUriViewsLinkInGivenPackage() {
        assertTrue(IntentUtils.openUri(app, "https://example.com/a"));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/a"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_DEFAULT) && started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // openUri leaves the package unset so any handler may take the link, while
        // openUriInPackage pins the intent to the named package.
        assertNull(started.getPackage());

        assertTrue(IntentUtils.openUriInPackage(app, Uri.parse("https://example.com/b"), "com.example.browser"));
        assertEquals("com.example.browser", nextStarted().getPackage());
    }

    @Test
    public void startActivityByClassFromActivityAndApplication() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(IntentUtils.startActivityByClass(activity, Activity.class));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is expected even from an Activity context, which does not require
        // it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An Application context must work as well.
        assertTrue(IntentUtils.startActivityByClass(app, Activity.class));
        assertEquals(Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void startIntentUriStartsNamedActivity() {
        assertTrue(IntentUtils.startIntentUri(app, "intent://host/p#Intent;scheme=demo;action=demo.OPEN;end"));
        Intent started = nextStarted();
        assertEquals("demo.OPEN", started.getAction());
        assertEquals(Uri.parse("demo://host/p"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // X. is not a known extra type prefix, so parsing fails; the helper must return false and
        // start nothing, which the null from nextStarted() confirms.
        assertFalse(IntentUtils.startIntentUri(app, "intent:#Intent;X.bad=1;end"));
        assertNull(nextStarted());
    }

    @Test
    public void startActivitySafelyGrantsReadForApkAndRejectsNull() {
        Intent apk = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://files/a.apk"), "application/vnd.android.package-archive");
        // An APK view intent must get both a read URI grant and a new task flag.
        assertTrue(IntentUtils.startActivitySafely(app, apk));
        int flags = nextStarted().getFlags();
        assertTrue((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertFalse(IntentUtils.startActivitySafely(app, null));
    }

    @Test
    public void launchesInstalledPackagesOnly() throws Exception {
        install("com.example.game", true, null);
        // hasLaunchIntent takes several package names and is true if any of them resolves a
        // launcher activity; here only the second is installed.
        assertTrue(IntentUtils.hasLaunchIntent(app, "com.example.unknown", "com.example.game"));
        assertFalse(IntentUtils.hasLaunchIntent(app, "com.example.unknown"));

        assertTrue(IntentUtils.launchPackage(app, "com.example.game"));
        Intent started = nextStarted();
        assertEquals("com.example.game", started.getComponent().getPackageName());
        // The launch intent must clear the target's existing task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(IntentUtils.launchPackage(app, "com.example.unknown"));
        // Uninstalled and empty package names must both report false without starting anything.
        assertFalse(IntentUtils.launchPackage(app, ""));
    }

    @Test
    public void isExportedActivityRejectsHiddenOppoGuardedAndUnresolved() throws Exception {
        install("com.example.open", true, null);
        // Exported, but guarded by a vendor component permission, so it must not count as
        // exported.
        install("com.example.guarded", true, "oppo.permission.OPPO_COMPONENT_SAFE");
        install("com.example.hidden", false, null);
        assertTrue(IntentUtils.isExportedActivity(app,
                "intent:#Intent;action=android.intent.action.MAIN;component=com.example.open/.Main;end"));
        assertFalse(IntentUtils.isExportedActivity(app,
                "intent:#Intent;action=android.intent.action.MAIN;component=com.example.guarded/.Main;end"));
        assertFalse(IntentUtils.isExportedActivity(app,
                "intent:#Intent;action=android.intent.action.MAIN;component=com.example.hidden/.Main;end"));
        // An intent that resolves to no activity must give false.
        assertFalse(IntentUtils.isExportedActivity(app, new Intent("demo.NOTHING")));
    }

    @Test
    public void getPackageNameFromIntentReadsLinkPathOrApk() throws Exception {
        // A market link yields the id query parameter.
        assertEquals("com.example.market", IntentUtils.getPackageNameFromIntent(app,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.market"))));
        // A path under gdt_sdk_download_path1 yields the file name minus .apk, so
        // com.example.gdt.apk gives com.example.gdt.
        assertEquals("com.example.gdt", IntentUtils.getPackageNameFromIntent(app,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://p/gdt_sdk_download_path1/com.example.gdt.apk"))));

        Intent apk = new Intent(Intent.ACTION_VIEW, Uri.parse("content://p/tt_internal_file_download/demo.apk"));
        // A tt_internal_file_download path points to files/Download/demo.apk; while that file is
        // missing there is no package, and once it is placed the name is read from the archive.
        assertNull(IntentUtils.getPackageNameFromIntent(app, apk));
        placeDemoApk();
        assertEquals("net.caltano.demo", IntentUtils.getPackageNameFromIntent(app, apk));
    }

    @Test
    public void isApkAvailableChecksFileBehindPath() throws Exception {
        String uri = "content://p/tt_internal_file_download/demo.apk#Intent;action=android.intent.action.VIEW;end";
        assertFalse(IntentUtils.isApkAvailable(app, uri));
        placeDemoApk();
        assertTrue(IntentUtils.isApkAvailable(app, uri));
        // A market link counts as available without any local file.
        assertTrue(IntentUtils.isApkAvailable(app, "market://details?id=com.example.x#Intent;end"));
        // An intent with no data, an empty string, and a tt_external_files_download path all
        // report false; the external one fails even though demo.apk now exists in the internal
        // Download folder.
        assertFalse(IntentUtils.isApkAvailable(app, "intent:#Intent;action=demo.OPEN;end"));
        assertFalse(IntentUtils.isApkAvailable(app, ""));
        assertFalse(IntentUtils.isApkAvailable(app,
                "content://p/tt_external_files_download/demo.apk#Intent;action=android.intent.action.VIEW;end"));
    }

    /**
     * demo.apk was made by Debian's aapt from a manifest that only names the package net.caltano.demo:
     * aapt package -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F demo.apk
     */
    private void placeDemoApk() throws Exception {
        // This is where the tt_internal_file_download paths above are expected to resolve.
        File file = new File(app.getFilesDir(), "Download/demo.apk");
        // Files.copy does not create parent directories, so Download must exist before the copy.
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
            // With no copy options Files.copy fails if the target already exists, so each test may
            // place the file only once.
            Files.copy(in, file.toPath());
        }
    }
}

