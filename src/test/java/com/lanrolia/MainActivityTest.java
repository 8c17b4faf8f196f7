/*
 * Drives MainActivity under Robolectric through its buttons, menu, back key and Clap broadcasts.
 * Each test checks the screen, the status notification, the volume, vibration and media player,
 * and whether DetectionService was started or stopped. MainActivity keeps its state in static
 * fields, so every test starts from resetStatics. The static helpers here are shared with the
 * other test classes: setRingtone before anything that should ring, clap to deliver a broadcast
 * and run the main looper, and clickMenuItem to press a toolbar item. Process exits are caught by
 * a temporary SecurityManager so that the test JVM survives them.
 */
package com.lanrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The alarm sound's URI; setRingtone registers it both as the system ringtone and as a
     * playable source.
     */
    static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The default locale when this test instance was made, restored after each test because one
     * test changes it.
     */
    private final Locale locale = Locale.getDefault();

    /** The static state, and the receivers of earlier tests' activities, outlive each test. */
    @Before
    public void freshProcess() {
        resetStatics();
    }

    /**
     * Puts MainActivity's statics back to a not-listening, no-alarm state with sound, vibration
     * and notifications on and no saved volume. It also drops the LocalBroadcastManager singleton,
     * so receivers registered by activities from earlier tests cannot hear this test's claps. The
     * other test classes call it from their own before-methods.
     */
    static void resetStatics() {
        MainActivity.listening = false;
        MainActivity.alarmActivated = false;
        MainActivity.audio = true;
        MainActivity.vibration = true;
        MainActivity.showInNotificationBar = true;
        MainActivity.previousAudioVolume = 0;
        ReflectionHelpers.setStaticField(MainActivity.class, "backPressed", 0L);
        ReflectionHelpers.setStaticField(MainActivity.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The ringtone that MainActivity takes as its alarm sound, playable under Robolectric. */
    static void setRingtone(Context context) {
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, SOUND.toString());
        // Gives a duration of 3000 ms and no preparation delay, because ShadowMediaPlayer needs
        // media info for a source before a player can use it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, SOUND), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static String notificationText(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0; String.valueOf turns a missing text into the
        // string null instead of throwing.
        return String.valueOf(NotificationCompat.getExtras(shadowOf(manager).getNotification(0))
                .getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    static TextView text(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a fully set-up MainActivity and presses start, leaving it listening with a
     * DetectionService start recorded.
     */
    private MainActivity listening() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.startListeningButton).performClick();
        return activity;
    }

    static void clap(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Clap"));
        // Delivery is posted to the main looper, so idling runs the activity's receiver before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickMenuItem(Activity activity, int id) {
        // Runs pending main looper work first so the toolbar's menu is in place before the item is
        // looked up. The assertion fails when no item with that id handled the action.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void launchShowsTheMainScreenTheStatusAndThePromotionOnce() {
        // The launcher intent comes from the manifest, so this also checks that MainActivity is
        // the launch entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.lanrolia");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertEquals("Clap to Find my Phone", activity.getTitle().toString());
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.mainTextView).getText().toString());
        assertTrue(shown(activity, R.id.startListeningButton));
        assertFalse(shown(activity, R.id.stopListeningButton));
        assertFalse(shown(activity, R.id.listenImageView));
        assertEquals(activity.getString(R.string.notListening), notificationText(app));

        AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promotion.isShowing());
        TextView message = (TextView) promotion.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Flash Alerts on Call and SMS: https://"));
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        promotion.dismiss();

        // A second launch after the promotion was shown must show no dialog; reset clears the
        // dialog that the first launch left behind.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promotionSpeaksTheDeviceLanguage() {
        String[][] cases = {{"pt", "Experimenta j\u00e1 o novo jogo", "Fechar"}, {"es", "Prueba el nuevo juego", "Cerrar"}};
        for (String[] language : cases) {
            Locale.setDefault(new Locale(language[0]));
            // Clearing adPreferences makes each loop a first launch, so the promotion shows again
            // in the new language.
            app.getSharedPreferences("adPreferences", Context.MODE_PRIVATE).edit().clear().commit();
            Robolectric.buildActivity(MainActivity.class).setup();

            AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
            String message = ((TextView) promotion.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith(language[1]));
            assertEquals(language[2], promotion.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        }
    }

    @Test
    public void startSavesTheVolumeStartsTheServiceAndShowsListening() {
        // Set before start is pressed, so the 5 saved into previousAudioVolume can only come from
        // the stream volume at that moment.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = listening();

        assertEquals(5, MainActivity.previousAudioVolume);
        assertEquals(activity.getString(R.string.listening), notificationText(app));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("action"));
        assertFalse(shown(activity, R.id.startListeningButton));
        assertTrue(shown(activity, R.id.stopListeningButton));
        assertTrue(shown(activity, R.id.listenImageView));
    }

    @Test
    public void stopAfterAnAlarmSilencesItAndRestoresTheScreen() {
        setRingtone(app);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        MainActivity activity = listening();
        // Kept to check that stopping replaces the interstitial with a new object.
        Object interstitial = ReflectionHelpers.getField(activity, "interstitial");
        clap(app);
        MediaPlayer player = ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer");
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.stopListeningButton).performClick();

        // Stop puts back the volume of 4 that was saved when listening began.
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.found), text(activity, R.id.statusTextView).getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shown(activity, R.id.startListeningButton));
        assertFalse(shown(activity, R.id.stopListeningButton));
        assertFalse(shown(activity, R.id.listenImageView));
        assertEquals(activity.getString(R.string.stopListening), ((Button) activity.findViewById(R.id.stopListeningButton)).getText().toString());
        assertEquals(activity.getString(R.string.notListening), notificationText(app));
        assertFalse(MainActivity.alarmActivated);
        assertNotSame(interstitial, ReflectionHelpers.getField(activity, "interstitial"));

        // A later alarm with no sound to play must not reuse the released player, which throws.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        MainActivity.audioFilePath = null;
        activity.findViewById(R.id.startListeningButton).performClick();
        clap(app);
        activity.findViewById(R.id.stopListeningButton).performClick();
        assertFalse(MainActivity.alarmActivated);
    }

    @Test
    public void stopWithoutAnAlarmLeavesTheStatusEmptyAndPostsNothingWhenHidden() {
        // Set before the activity is built, so no status notification is posted at any point; the
        // zero count below relies on this.
        MainActivity.showInNotificationBar = false;
        MainActivity activity = listening();
        activity.findViewById(R.id.stopListeningButton).performClick();

        // Stopping without a clap leaves the status empty rather than showing the found text.
        assertEquals("", text(activity, R.id.statusTextView).getText().toString());
        assertNotNull(shadowOf(app).getNextStoppedService());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void anAlarmWithSoundAndVibrationOffOnlyShows() {
        setRingtone(app);
        MainActivity.audio = false;
        MainActivity.vibration = false;
        MainActivity activity = listening();
        clap(app);

        assertEquals(activity.getString(R.string.clapDetected), text(activity, R.id.statusTextView).getText().toString());
        // With sound off the alarm never creates a player, so the static stays at the null that
        // resetStatics left.
        assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer"));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aRecreatedScreenTakesTheClapAndReturningWhileTheAlarmRingsStopsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.startListeningButton).performClick();
        // recreate destroys the activity and builds a new one, and the clap after it must reach
        // the new instance.
        MainActivity activity = controller.recreate().get();
        clap(app);
        assertEquals(activity.getString(R.string.clapDetected), text(activity, R.id.statusTextView).getText().toString());

        // Pausing and resuming while the alarm rings counts as returning to the screen, which
        // stops both the alarm and the service.
        controller.pause().resume();

        assertFalse(MainActivity.alarmActivated);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(activity.getString(R.string.found), text(activity, R.id.statusTextView).getText().toString());
        assertTrue(shown(activity, R.id.startListeningButton));
    }

    /** Thrown in place of System.exit, so that the test JVM goes on. */
    private static class ExitCalled extends SecurityException {
        /**
         * The status passed to System.exit, handed back by exitStatus.
         */
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /**
     * Runs the action under a SecurityManager that turns System.exit into ExitCalled. It returns
     * the exit status, or null if the action returned normally, and always puts the previous
     * manager back.
     */
    private static Integer exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the finally block restore the previous manager and
            // keeps other checks from failing while this one is installed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here unwinds out of System.exit before the JVM ends, back to the catch
                // below.
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (ExitCalled e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void exitItemStopsClearsTheNotificationAndEndsTheProcess() {
        final MainActivity activity = listening();
        // The exit item calls System.exit, so it is pressed inside exitStatus.
        Integer status = exitStatus(new Runnable() {
            @Override
            public void run() {
                clickMenuItem(activity, R.id.exit);
            }
        });

        assertEquals(Integer.valueOf(0), status);
        assertNotNull(shadowOf(app).getNextStoppedService());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSecondsAndKeepsTheVolumeIfNeverStarted() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Runnable back = new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        };

        // The first press only shows a toast and returns. The second, straight after, falls within
        // the two-second window and exits with 0.
        assertNull(exitStatus(back));
        assertEquals(activity.getString(R.string.pressToExit), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(0), exitStatus(back));
        // Start was never pressed, so previousAudioVolume is still 0 from resetStatics; the volume
        // staying 6 shows that exiting did not set it from that 0.
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void adFragmentIsHostedAndLoadsItsBanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.adFragment);
        assertTrue(fragment instanceof MainActivity.AdFragment);
        View banner = fragment.getView().findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        // The fragment keeps the banner it inflated in its own mAdView field.
        assertSame(banner, ReflectionHelpers.getField(fragment, "mAdView"));
    }
}
