/*
 * Opens SettingsActivity the way a user does, from MainActivity's settings menu item. It checks
 * that each control writes MainActivity's static fields at once, that the ringtone picker's result
 * is taken only when it is OK and carries a URI, and how the screen is left. The before-method
 * resets statics first, since the controls start from those fields, as the first test's checks
 * show.
 */
package com.lanrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final Uri PICKED = Uri.parse("content://media/internal/audio/media/9");

    private SettingsActivity settings;

    @Before
    public void openFromMain() {
        MainActivityTest.resetStatics();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.clickMenuItem(main, R.id.settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The settings intent is replayed into a real build, since Robolectric only records
        // started activities.
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    /**
     * Clicks the choose button and answers the picker it started with the given result code and,
     * when picked is not null, the picked URI. It returns the picker intent so its extras can be
     * checked.
     */
    private Intent pick(int resultCode, Uri picked) {
        settings.findViewById(R.id.chooseSoundFileButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Intent result = new Intent();
        if (picked != null) {
            result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
        }
        shadowOf(settings).receiveResult(picker.intent, resultCode, result);
        return picker.intent;
    }

    @Test
    public void settingsActAtOnceOnTheMainScreen() {
        CheckBox sound = (CheckBox) settings.findViewById(R.id.enableSoundCheckbox);
        CheckBox vibration = (CheckBox) settings.findViewById(R.id.enableVibrationCheckbox);
        SeekBar volume = (SeekBar) settings.findViewById(R.id.soundVolumeSeekBar);
        assertTrue(sound.isChecked());
        assertEquals(MainActivity.audioVolume, volume.getProgress());

        sound.performClick();
        vibration.performClick();
        // setProgress reports the change to the bar's listener as not coming from the user, so
        // audioVolume becoming 6 shows such changes are still taken.
        volume.setProgress(6);
        Intent picker = pick(Activity.RESULT_OK, PICKED);

        assertFalse(MainActivity.audio);
        assertFalse(MainActivity.vibration);
        assertEquals(6, MainActivity.audioVolume);
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(PICKED, MainActivity.audioFilePath);
    }

    @Test
    public void aCancelledOrEmptyPickKeepsTheSound() {
        MainActivity.audioFilePath = PICKED;
        // A cancelled result is ignored even though it carries a URI.
        pick(Activity.RESULT_CANCELED, Uri.parse("content://media/internal/audio/media/1"));
        assertEquals(PICKED, MainActivity.audioFilePath);
        // An OK result without the picked-URI extra is ignored too.
        pick(Activity.RESULT_OK, null);
        assertEquals(PICKED, MainActivity.audioFilePath);
    }

    @Test
    public void notificationCheckboxPostsOrClearsTheStatus() {
        CheckBox show = (CheckBox) settings.findViewById(R.id.showNotificationsCheckbox);
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);

        // The box starts checked, so the first click hides notifications and clears the posted
        // one.
        show.performClick();
        assertFalse(MainActivity.showInNotificationBar);
        assertEquals(0, shadowOf(manager).size());

        show.performClick();
        assertTrue(MainActivity.showInNotificationBar);
        // Rechecking posts the status at once; nothing is listening, so it reads Not listening.
        assertEquals("Not listening", MainActivityTest.notificationText(settings));
    }

    @Test
    public void mainItemAndBackLeaveTheScreen() {
        MainActivityTest.clickMenuItem(settings, R.id.main);
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing main screen forward instead of stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(settings.isFinishing());

        // A second instance, built without the menu's intent, checks that back alone finishes the
        // screen.
        SettingsActivity other = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
