/*
 * Robolectric tests for PermissionUtils covering the dialogs it builds, the permission requests it
 * sends to an Activity, the grant checks, the storage-model check and the login check. Dialog
 * contents and the login result depend on the static token in AccountSession, so tests set it and
 * the @After hook clears it. The storage-model test rewrites the global SDK_INT and restores it in
 * a finally block.
 */
package net.caltano.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Build;

import net.caltano.account.AccountSession;
import net.caltano.conf.AppVariantConfig;
import net.caltano.conf.alert.DialogInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The token lives in a static field that outlives each test, so it is cleared here to keep
     * later tests logged out.
     */
    @After
    public void logOut() {
        AccountSession.setToken(null);
    }

    @Test
    public void permissionDialogOffersExitOnlyWhenLoggedOut() {
        // With no token the negative button exits through the back action.
        DialogInfo dlg = PermissionUtils.buildPermissionDialog();
        assertEquals("安全提示", dlg.getTitle());
        assertEquals("设置", dlg.getPosLabel());
        assertEquals("wsdragon://action?target=request_permission", dlg.getPosIntent());
        assertEquals("退出", dlg.getNegLabel());
        assertEquals("wsdragon://action?target=back", dlg.getNegIntent());
        assertTrue(dlg.isCancelable());

        // Once a token is set, the negative button becomes a plain cancel with no intent.
        AccountSession.setToken("t0k");
        dlg = PermissionUtils.buildPermissionDialog();
        assertEquals("取消", dlg.getNegLabel());
        assertNull(dlg.getNegIntent());
    }

    @Test
    public void privacyDialogNamesAppAndExitsOnlyWhenCancelable() {
        DialogInfo dlg = PermissionUtils.buildPrivacyDialog(true);
        // The message must name AppVariantConfig.displayName inside curly quotes.
        assertTrue(dlg.getMessage().contains("“" + AppVariantConfig.displayName + "”"));
        // Passing true gives a non-cancelable dialog that offers an exit button.
        assertFalse(dlg.isCancelable());
        assertEquals("wsdragon://action?target=top&action=agree", dlg.getPosIntent());
        assertEquals("退出", dlg.getNegLabel());
        assertEquals("wsdragon://action?target=finish", dlg.getNegIntent());

        // Passing false drops the negative button entirely.
        dlg = PermissionUtils.buildPrivacyDialog(false);
        assertNull(dlg.getNegLabel());
        assertNull(dlg.getNegIntent());
    }

    @Test
    public void storageUpgradeDialogAsksForStorage() {
        DialogInfo dlg = PermissionUtils.buildStorageUpgradeDialog();
        assertEquals("温馨提示", dlg.getTitle());
        assertEquals("wsdragon://action?target=request_storage_permission", dlg.getPosIntent());
        // The storage dialog cannot be dismissed without choosing a button.
        assertFalse(dlg.isCancelable());
    }

    @Test
    public void requestsReachTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtils.requestAllPermissions(activity);
        // getLastRequestedPermission returns the most recent request, so after each call it shows
        // that call's code and list.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first call is expected to use code 100 with six permissions in this order; the
        // storage request then uses 1000 and asks for write storage only.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        PermissionUtils.requestStoragePermission(activity);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void checksFollowGrantedPermissions() {
        // Robolectric grants nothing by default. Granting READ_PHONE_STATE satisfies only the
        // phone check, and the storage check turns true only after WRITE_EXTERNAL_STORAGE is
        // granted.
        assertFalse(PermissionUtils.hasPhoneStatePermission(app));
        assertFalse(PermissionUtils.hasStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionUtils.hasPhoneStatePermission(app));
        assertFalse(PermissionUtils.hasStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.hasStoragePermission(app));
    }

    @Test
    public void legacyStorageUntilPieOrOldTargetOnQ() {
        // SDK_INT is a global static, so it is saved here and restored in finally even if an
        // assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // The app counts as legacy when the device runs P or older, or runs Q with a target
            // below Q. Q with target Q is not legacy, and neither is R, even with target P.
            assertLegacy(true, Build.VERSION_CODES.P, Build.VERSION_CODES.Q);
            assertLegacy(true, Build.VERSION_CODES.Q, Build.VERSION_CODES.P);
            assertLegacy(false, Build.VERSION_CODES.Q, Build.VERSION_CODES.Q);
            assertLegacy(false, Build.VERSION_CODES.R, Build.VERSION_CODES.P);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Sets the device SDK and the app's target SDK, then compares isLegacyStorageModel with
     * expected; the target value is not restored afterward.
     */
    private void assertLegacy(boolean expected, int sdk, int targetSdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        app.getApplicationInfo().targetSdkVersion = targetSdk;
        assertEquals(expected, PermissionUtils.isLegacyStorageModel(app));
    }

    @Test
    public void loggedInWhenSessionHoldsToken() {
        // Null and empty tokens both count as logged out, while a non-empty token such as t0k
        // counts as logged in.
        assertFalse(PermissionUtils.isUserLoggedIn());
        AccountSession.setToken("");
        assertFalse(PermissionUtils.isUserLoggedIn());
        AccountSession.setToken("t0k");
        assertTrue(PermissionUtils.isUserLoggedIn());
    }
}
