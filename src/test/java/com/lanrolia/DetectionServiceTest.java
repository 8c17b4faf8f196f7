/*
 * Drives DetectionService under Robolectric with a scripted microphone that hands out one chosen
 * peak level per read, and counts the Clap broadcasts that reach a receiver on a fresh
 * LocalBroadcastManager. Each test builds the Microphone before starting the service, since its
 * constructor installs the audio source. It then drains: the listening thread runs freely, so
 * counts are checked only once it has read past the script and the main looper has delivered what
 * it sent.
 */
package com.lanrolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DetectionServiceTest {
    private static final int QUIET = 300;
    private static final int LOUD = 25000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger claps = new AtomicInteger();
    private ServiceController<DetectionService> service;

    /** The microphone: each read is 440 Hz at the next peak level given, then silence. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
        /**
         * A thread-safe set, since recorders are made on the listening thread while the test
         * thread reads the set.
         */
        final Set<AudioRecord> recorders = new CopyOnWriteArraySet<AudioRecord>();
        /**
         * Counts reads begun across all recorders; it picks the next scripted peak and tells drain
         * how far the thread has got.
         */
        final AtomicInteger reads = new AtomicInteger();
        final int[] peaks;

        Microphone(int... peaks) {
            this.peaks = peaks;
            ShadowAudioRecord.setSourceProvider(this);
        }

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
            recorders.add(audioRecord);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    int read = reads.getAndIncrement();
                    // Reads past the script are silence, so the level always falls after the last
                    // scripted read.
                    int peak = read < peaks.length ? peaks[read] : 0;
                    for (int i = 0; i < sizeInShorts; i++) {
                        // 440 Hz at 44100 samples per second gives 22 cycles in a 2205-sample
                        // read, so its largest sample lands close to the scripted peak.
                        audioData[offsetInShorts + i] = (short) (peak * Math.sin(2 * Math.PI * 440 * i / 44100));
                    }
                    try {
                        // The short sleep paces the listening loop between reads.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return sizeInShorts;
                }
            };
        }

        /** Waits until every given read has been taken, and the main looper has run what they sent. */
        void drain() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // The thread begins read k + 1 only after handling read k. So more than n + 2 reads
            // begun for n scripted peaks means both silent reads after the script have been
            // handled; five peaks wait for eight. The ten-second limit keeps a stalled thread from
            // hanging the test.
            while (reads.get() <= peaks.length + 2 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            // LocalBroadcastManager posts delivery to the main looper, so the receivers run only
            // when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void countClaps() {
        // This also drops the LocalBroadcastManager instance, so the receiver below is the only
        // one this test's broadcasts reach.
        MainActivityTest.resetStatics();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                claps.incrementAndGet();
            }
        }, new IntentFilter("Clap"));
    }

    @After
    public void stopService() {
        if (service != null) {
            // Destroying joins the listening thread, so its recorder is released before the source
            // is cleared.
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private void start(Intent intent) {
        service = Robolectric.buildService(DetectionService.class, intent).create().startCommand(0, 1);
    }

    private static Intent startIntent(Context context) {
        return new Intent(context, DetectionService.class).putExtra("action", "start");
    }

    @Test
    public void aClapIsBroadcastUntilTheServiceStops() throws InterruptedException {
        Microphone microphone = new Microphone(QUIET, QUIET, LOUD, QUIET, QUIET);
        start(startIntent(app));
        // Repeating the start must not open a second recorder, as the size check below shows.
        service.startCommand(0, 2);
        microphone.drain();

        assertEquals(1, claps.get());
        assertEquals(1, microphone.recorders.size());
        AudioRecord recorder = microphone.recorders.iterator().next();
        service.destroy();
        service = null;
        // A released AudioRecord reports uninitialised, which shows that onDestroy waited for the
        // thread's finally block.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void silenceSteadySoundAndOtherStartsSendNothing() throws InterruptedException {
        // Silence never reaches the loudness floor. The six loud reads form a candidate that is
        // dropped on the fourth of them, and they never rise fourfold over each other. The quiet
        // reads after them never rise at all.
        Microphone microphone = new Microphone(0, 0, 0, QUIET, LOUD, LOUD, LOUD, LOUD, LOUD, LOUD, QUIET, QUIET, 0);
        start(new Intent(app, DetectionService.class));
        // An intent without the start action must leave the service idle, with no thread made.
        assertNull(ReflectionHelpers.getField(service.get(), "listenThread"));

        service.withIntent(startIntent(app)).startCommand(0, 2);
        microphone.drain();
        assertEquals(0, claps.get());
    }

    @Test
    public void aClapRaisesTheAlarmOnceOnTheMainScreen() throws InterruptedException {
        MainActivityTest.setRingtone(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.startListeningButton).performClick();
        Microphone microphone = new Microphone(QUIET, QUIET, LOUD, 0);
        // The intent that MainActivity's start button sent is replayed into a service built here,
        // since Robolectric only records started services.
        start(shadowOf(app).getNextStartedService());
        microphone.drain();

        assertEquals(activity.getString(R.string.clapDetected), MainActivityTest.text(activity, R.id.statusTextView).getText().toString());
        assertEquals(activity.getString(R.string.stopAlarm), MainActivityTest.text(activity, R.id.stopListeningButton).getText().toString());
        assertEquals(activity.getString(R.string.stopAlarm), MainActivityTest.notificationText(app));
        assertFalse(MainActivity.listening);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 500, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(MainActivity.audioVolume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaPlayer player = ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // A second clap while the alarm rings must keep the same player rather than make another.
        MainActivityTest.clap(app);
        assertSame(player, ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer"));
    }
}
