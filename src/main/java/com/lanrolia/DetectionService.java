/*
 * Reads the microphone on a background thread in 50 ms blocks, reduces each block to its largest
 * absolute sample, and runs those peaks through a two-state detector: waiting, or watching a loud
 * candidate. The thread owns the recorder from creation to release. onDestroy only clears the
 * volatile flag and joins, so shutdown waits for the read in progress. A clap is broadcast on the
 * read after it, once the level has fallen.
 */
package com.lanrolia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started by MainActivity with the extra "action" set to "start", listens on the microphone and
 * sends the local broadcast "Clap" for each clap it hears, until stopService stops it. A clap is a
 * sudden, short, loud sound: a read whose peak rises far above the read before it and falls back
 * within a few reads. Silence never rises, and steady sound, however loud, never falls back.
 */
public class DetectionService extends Service {
    private static final int SAMPLE_RATE = 44100;
    // Each read holds 50 ms of sound
    private static final int READ_SIZE = SAMPLE_RATE / 20;
    // Peaks below this are too faint to be a clap (16-bit samples reach 32767)
    private static final int CLAP_AMPLITUDE = 10000;
    // A clap's peak is at least this many times the peak of the reads before and after it
    private static final int CLAP_RISE = 4;
    // A clap is over within this many reads (150 ms)
    private static final int CLAP_READS = 3;

    private Thread listenThread;
    /**
     * Volatile because onDestroy writes it on the main thread while the listening thread reads it
     * at the top of every loop.
     */
    private volatile boolean listening = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while listening keeps the one recorder already open.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && listenThread == null) {
            listening = true;
            listenThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            });
            listenThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        listening = false;
        if (listenThread != null) {
            // The thread stops and releases the microphone after its current read.
            try {
                listenThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            listenThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void listen() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), READ_SIZE * 4);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            // A recorder that failed to initialise ends the thread at once, with nothing
            // broadcast; the finally block still releases it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            audioRecord.startRecording();
            short[] buffer = new short[READ_SIZE];
            int previousPeak = 0;
            // The peak of a loud sound that may be a clap, and how many reads it has lasted
            int clapPeak = 0;
            int clapReads = 0;
            while (listening) {
                int read = audioRecord.read(buffer, 0, READ_SIZE);
                // A negative count is an error code rather than a length, so it ends the loop, and
                // the recorder is then stopped and released.
                if (read < 0) {
                    break;
                }
                int peak = 0;
                for (int i = 0; i < read; i++) {
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                // With peaks 300, 300, 25000, 300, the third read passes both tests below (25000
                // >= 10000 and 25000 >= 300 * 4) and becomes the candidate. On the fourth, 300 * 4
                // = 1200 <= 25000, so the clap is sent. A level held at 25000 is dropped on its
                // fourth read.
                if (clapPeak > 0) {
                    if (peak * CLAP_RISE <= clapPeak) {
                        clapPeak = 0;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Clap"));
                    } else if (++clapReads > CLAP_READS) {
                        // Too long for a clap
                        clapPeak = 0;
                    } else {
                        // Keeps the loudest read of the candidate, so the level must fall below a
                        // quarter of that to count as a clap.
                        clapPeak = Math.max(clapPeak, peak);
                    }
                } else if (peak >= CLAP_AMPLITUDE && peak >= previousPeak * CLAP_RISE) {
                    clapPeak = peak;
                    clapReads = 1;
                }
                // Updated on every read, so a new candidate must rise fourfold over the read just
                // before it.
                previousPeak = peak;
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }
}
