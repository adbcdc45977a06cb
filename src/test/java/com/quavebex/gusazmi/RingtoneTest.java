/*
 * Checks the context-menu path that makes a track the device's ringtone, notification sound or
 * alarm. The menu group picks the sound type, from 1 to 3, and group minus one indexes TYPES,
 * KINDS and DIRS; the item id picks the track. Success means the type's default URI points to a
 * MediaStore row flagged for that kind, whose file is a byte-for-byte copy of tone.wav in the
 * matching public directory. Other tests cover the write-settings screen, the storage permission
 * with rationale and denial, and refusals for a stream, missing storage and a device with no
 * telephony.
 */
package com.quavebex.gusazmi;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting the first (asset) track as ringtone, notification sound or alarm from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Kept in step with KINDS and DIRS: index i belongs to menu group i + 1.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] KINDS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private Audio612338 activity;

    @Before
    public void setUp() {
        // Mounted storage and a granted storage permission are the defaults, which some tests then
        // change.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.bindServices();
        activity = Robolectric.buildActivity(Audio612338.class).setup().get();
        Host.run(1500);
    }

    @Test
    public void eachTypeBecomesTheCopiedTrackWithBothPermissions() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Group i + 1 with track 0, the asset track.
            select(i + 1, 0);
            assertSet(i);
        }
    }

    @Test
    public void writeSettingsScreenComesFirstAndItsGrantGoesOnToTheSound() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Without write-settings access, the selection first shows a dialog, and its OK opens
            // the system settings screen for a result.
            setCanWrite(false);
            select(i + 1, 0);
            clickOk();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            // The settings screen is started with request code 50, and nothing is set before its
            // result arrives.
            assertEquals(50, screen.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]));
            setCanWrite(true);
            // Once access is granted, a RESULT_OK from that screen sets the sound that was
            // pending.
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
            Host.run(1000);
            assertSet(i);
        }
    }

    /** Ringtone: asked at once and granted; notification: rationale first, then granted; alarm: denied. */
    @Test
    public void storagePermissionIsAskedFirstAndOnlyAGrantSetsTheSound() throws Exception {
        // While the permission is denied, each selection requests it with the group number, 1 to
        // 3, as its request code.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 3; i++) {
            // Only the notification round has a rationale, which adds a dialog to confirm first.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, i == 1);
            select(i + 1, 0);
            if (i == 1) clickOk();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(i + 1, request.requestCode);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]));
            int result = i == 2 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // Delivered as Android does, through the activity's result for the permission request.
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, answer);
            Host.run(1000);
            // The alarm round's answer is a denial, so that default stays unset.
            if (i == 2) {
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]));
            } else {
                assertSet(i);
            }
        }
    }

    @Test
    public void streamNoStorageAndNoTelephonyAreRefusedWithTheirToasts() throws Exception {
        select(2, 2);
        // Track 2 is the live stream, which is refused with this toast.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm selection is refused with its own toast.
        select(3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone type, the context menu leaves out group 1 (ringtone) but keeps group 2.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        assertFalse(hasGroup(menu, 1));
        assertTrue(hasGroup(menu, 2));
        // Choosing the ringtone anyway is still refused, with its toast.
        select(1, 0);
        assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
        // None of the refused selections has set a default for any type.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }

    private static boolean hasGroup(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return true;
        }
        return false;
    }

    private void select(int group, int track) {
        // The item's id carries the track index and its group carries the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run(1000);
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
    }

    private void setCanWrite(boolean allowed) {
        // Write-settings access is set through its app op: MODE_ALLOWED grants it and MODE_ERRORED
        // refuses it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of TYPES[i] is a MediaStore row of that kind holding a copy of tone.wav in DIRS[i]. */
    private void assertSet(int i) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
        assertNotNull(uri);
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[]{KINDS[i], MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The kind column is 1 only in a row flagged for that type.
            assertEquals(1, row.getInt(0));
            File file = new File(row.getString(1));
            assertEquals(DIRS[i], file.getParentFile().getName());
            // Compares against the asset's source file in the project tree.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone.wav")), Files.readAllBytes(file.toPath()));
        }
    }
}
