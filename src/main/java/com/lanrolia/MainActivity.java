/*
 * Runs a clap-triggered phone finder screen. The start button saves the music volume, posts the
 * listening notification and starts DetectionService with an "action" extra of "start". A local
 * "Clap" broadcast then raises the alarm with vibration, a looping ringtone and a stop prompt. The
 * stop button undoes all of this, stops the service, resets the static listening and
 * alarmActivated flags and shows an interstitial ad. Every notification here uses id 0, so each
 * post replaces the last. The receiver is registered in onCreate and unregistered in onDestroy,
 * and onResume presses stop whenever an alarm is sounding.
 */
package com.lanrolia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

public class MainActivity extends ActionBarActivity {
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so this state outlives a recreated activity and can be read by other classes in the
     * package. listening is true from start until a clap or a stop, and alarmActivated is true
     * from a clap until a stop.
     */
    static boolean listening = false;
    static boolean alarmActivated = false;
    /**
     * Read when the alarm fires and when notifications are posted, to decide whether the alarm
     * plays sound, whether it vibrates and whether the idle and listening notifications appear.
     * All three default to on.
     */
    static boolean audio = true;
    static boolean vibration = true;
    static boolean showInNotificationBar = true;
    /**
     * Held statically so the stop handler can cancel the vibration and playback that the broadcast
     * receiver started, even if a different instance of the activity is showing.
     */
    private static Vibrator vibrator;
    private static MediaPlayer mediaPlayer;
    private static NotificationManager notificationManager;
    /**
     * The music stream volume captured when listening starts and written back on stop. audioVolume
     * is the level the alarm forces the stream to.
     */
    static int previousAudioVolume = 0;
    static Uri audioFilePath = null;
    static int audioVolume = 3;

    /**
     * Time in milliseconds of the last back press, compared against the next press in
     * onBackPressed.
     */
    private static long backPressed = 0;

    /**
     * Mirrors the "show" flag in the "adPreferences" store, which gates the one-time promotion
     * dialog.
     */
    private static boolean showMyAd = true;
    private Context context = this;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Clap to Find my Phone");

        // Create the interstitial.
        interstitial = new InterstitialAd(context);
        // Loaded here so the ad may be ready by the time the first stop calls displayInterstitial.
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // Default ringtone is used as the alarm sound
        audioFilePath = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

        // Alarm volume is based on the maximum music volume
        AudioManager amanager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Example: a maximum music volume of 15 gives an alarm volume of 13.
        audioVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioVolume -= 2; // Prevents from the alarm being SUPER LOUD :)

        // Local broadcasts stay inside this app's process, and that is how the "Clap" signal
        // reaches the receiver below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


        // Declared final so the click listeners and the receiver below can capture them.
        final Button startListeningButton = (Button) findViewById(R.id.startListeningButton);
        final Button stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
        final TextView mainTextView = (TextView) findViewById(R.id.mainTextView);
        final TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
        final ImageView listenImageView = (ImageView) findViewById(R.id.listenImageView);

        startListeningButton.setBackgroundColor(Color.DKGRAY);
        startListeningButton.setTextColor(Color.WHITE);
        startListeningButton.setTextSize(30.0f);
        stopListeningButton.setBackgroundColor(Color.RED);
        stopListeningButton.setTextColor(Color.WHITE);
        stopListeningButton.setTextSize(30.0f);
        mainTextView.setText(getString(R.string.app_name));
        mainTextView.setTextColor(Color.RED);
        mainTextView.setTextSize(40.0f);
        statusTextView.setText("");
        statusTextView.setTextColor(Color.RED);
        statusTextView.setTextSize(40.0f);

        // The initial state shows only the title and the start button. The listening image and the
        // stop button appear once listening starts.
        listenImageView.setVisibility(View.GONE);

        // Hide stop listening button
        stopListeningButton.setVisibility(View.GONE);

        startListeningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before anything else, so a second tap cannot start the service or post
                // the notification twice. The stop handler enables it again.
                startListeningButton.setEnabled(false);
                listening = true;

                // Store the previous audio volume
                AudioManager amanager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                // Saved before the alarm can raise the volume, so that stop can put back the
                // user's level.
                previousAudioVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Add notification
                if(showInNotificationBar){
                    // Prepare intent which is triggered if the notification is selected
                    Intent thisIntent = new Intent(context, MainActivity.class);
                    thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring the existing activity to the front
                    // Request code 0 with no flags matches every other PendingIntent in this
                    // class, so the system hands back one shared PendingIntent for all of them.
                    PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, thisIntent,0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    // Ongoing keeps the notification from being swiped away while listening.
                    // Notifying with id 0 replaces the "not listening" notification posted in
                    // onCreate.
                    builder
                            .setContentTitle("Clap! Phone Finder")
                            .setContentText(getString(R.string.listening))
                            .setSmallIcon(R.drawable.logo_notification)
                            .setContentIntent(notifyPIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationManager.notify(0, notification);
                }

                Intent intent = new Intent(MainActivity.this, DetectionService.class);
                Bundle bundle = new Bundle();
                // Sent as the "action" extra. The stop path ends the service with stopService
                // instead of sending another action.
                bundle.putString("action","start");
                intent.putExtras(bundle);
                startService(intent);

                // In the listening view, only the listen image and the stop button stay visible.
                mainTextView.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                startListeningButton.setVisibility(View.GONE);
                stopListeningButton.setEnabled(true);
                stopListeningButton.setVisibility(View.VISIBLE);
                listenImageView.setVisibility(View.VISIBLE);
            }
        });

        stopListeningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps run the teardown only once per enable. The
                // programmatic clicks from onResume and exit run it whether or not it is enabled.
                stopListeningButton.setEnabled(false);
                // Cancels the current id-0 notification before a fresh "not listening" one may be
                // posted below. If showInNotificationBar is false, nothing replaces it.
                notificationManager.cancel(0);

                // Restore the Audio Volume, which is saved only when listening starts
                AudioManager amanager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                // Both flags can be false, for example when exit runs before listening was ever
                // started. previousAudioVolume then still holds its initial 0, and restoring it
                // would silence the music stream.
                if (listening || alarmActivated) {
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, previousAudioVolume, 0);
                }

                // Add notification
                if(showInNotificationBar) {
                    // Prepare intent which is triggered if the notification is selected
                    Intent thisIntent = new Intent(context, MainActivity.class);
                    thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring the existing activity to the front
                    PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, thisIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder
                            .setContentTitle("Clap! Phone Finder")
                            .setContentText(getString(R.string.notListening))
                            .setSmallIcon(R.drawable.logo_notification)
                            .setContentIntent(notifyPIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationManager.notify(0, notification);
                }

                Intent intent = new Intent(MainActivity.this, DetectionService.class);
                stopService(intent);

                // Only a stop that ends a sounding alarm shows the found message. A plain stop
                // leaves the status view hidden, as the start handler left it.
                if (alarmActivated){
                    statusTextView.setText(getString(R.string.found));
                    statusTextView.setTextColor(Color.RED);
                    statusTextView.setTextSize(40.0f);
                }

                // The vibrator and the player are set up only after a clap, so both are touched
                // only when alarmActivated is set.
                if (vibrator != null && alarmActivated) {
                    vibrator.cancel();
                }

                if (mediaPlayer != null && alarmActivated) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    // Cleared after release, so a later alarm builds a new player and a repeated
                    // stop does not reach the released one.
                    mediaPlayer = null;
                }

                mainTextView.setVisibility(View.VISIBLE);
                // Resets both labels, because the receiver renames the stop button to the
                // stop-alarm text.
                startListeningButton.setText(getString(R.string.startListening));
                startListeningButton.setVisibility(View.VISIBLE);
                startListeningButton.setEnabled(true);
                stopListeningButton.setVisibility(View.GONE);
                listenImageView.setVisibility(View.GONE);
                stopListeningButton.setText(getString(R.string.stopListening));

                // Cleared only after the checks above, which read both flags to decide what to
                // undo.
                listening = false;
                alarmActivated = false;
                // Shows the preloaded ad only if loading has finished. It then builds and loads a
                // new one, so a later stop has its own request in flight.
                displayInterstitial();
                interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);


            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extra claps during a sounding alarm are ignored, so vibration, playback and the
                // alarm notification start only once per alarm.
                if (intent.getAction().equals("Clap") && !alarmActivated){
                    listening = false;
                    // From here on, the stop handler treats the session as an alarm: it cancels
                    // the vibrator and the player and shows the found message.
                    alarmActivated = true;

                    // Turn the screen on
                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    // A bright screen lock with ACQUIRE_CAUSES_WAKEUP switches the display on when
                    // acquired. It is held only while this handler builds the alarm and is
                    // released at the end.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    wl.acquire();

                    // Set alarm sounds configurations
                    if (vibration){
                        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        // Start without a delay
                        // Each element then alternates between vibrate, sleep, vibrate, sleep...
                        long[] pattern = {0,500,1000};
                        // Repeat index 0 loops the whole pattern: a 500 ms buzz, then 1000 ms of
                        // rest, every 1.5 s until the stop handler cancels it.
                        vibrator.vibrate(pattern,0);
                    }

                    // The stop button doubles as the alarm-off control, and the stop handler
                    // restores its label.
                    stopListeningButton.setText(getString(R.string.stopAlarm));
                    statusTextView.setText(getString(R.string.clapDetected));
                    statusTextView.setTextColor(Color.RED);
                    statusTextView.setTextSize(40.0f);
                    statusTextView.setVisibility(View.VISIBLE);
                    startListeningButton.setVisibility(View.GONE);
                    stopListeningButton.setVisibility(View.VISIBLE);
                    listenImageView.setVisibility(View.GONE);

                    // Set audio
                    if (audio){
                        AudioManager amanager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        // Normal ringer mode takes the phone out of silent or vibrate before the
                        // music stream is raised to audioVolume.
                        amanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume,0);

                        // get the selected audio file
                        if (audioFilePath != null){
                            // MediaPlayer.create returns null when the sound cannot be opened, and
                            // the next check covers that case.
                            mediaPlayer = MediaPlayer.create(context, audioFilePath);
                        }

                        if (mediaPlayer != null){
                            // Looping keeps the ringtone playing until stop releases the player.
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        }
                    }

                    // Set notification
                    Intent thisIntent = new Intent(context, MainActivity.class);
                    thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring the existing activity to the front
                    PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, thisIntent,0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder
                            .setContentTitle("Clap! Phone Finder")
                            .setContentText(getString(R.string.stopAlarm))
                            .setSmallIcon(R.drawable.logo_notification)
                            .setContentIntent(notifyPIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationManager.notify(0, notification);


                    // release wake lock
                    wl.release();
                }else if (intent.getAction().equals("Stop")){
                }
            }
        };
        // Both actions are registered, but only "Clap" changes any state.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Clap");
        intentFilter.addAction("Stop");
        // Stays registered for the activity's lifetime; onDestroy unregisters it.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // Add notification
        if(showInNotificationBar){
            // Prepare intent which is triggered if the notification is selected
            Intent thisIntent = new Intent(context, MainActivity.class);
            thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// Bring the existing activity to the front
            PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, thisIntent,0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder
                    .setContentTitle("Clap! Phone Finder")
                    .setContentText(getString(R.string.notListening))
                    .setSmallIcon(R.drawable.logo_notification)
                    .setContentIntent(notifyPIntent)
                    .setOngoing(true)
                    .setAutoCancel(true);
            Notification notification = builder.build();
            notificationManager.notify(0, notification);
        }


        // Show the promotion dialog only once
        SharedPreferences prefs = getSharedPreferences("adPreferences", MODE_PRIVATE);
        // Defaults to true, so the dialog appears on the first onCreate of a fresh install. The
        // flag is written as false right after the dialog is shown.
        showMyAd = prefs.getBoolean("show", true);
        String currentLanguage = Locale.getDefault().getLanguage();
        // Chooses the message and button text by the device language code: "pt", "es", or the
        // fallback for anything else.
        if(showMyAd){
            ImageView tapTheHoleLogo = new ImageView(context);
            tapTheHoleLogo.setImageResource(R.drawable.tap_the_hole_game_logo);
            if(currentLanguage.equals("pt")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set title
                alertDialogBuilder.setTitle("Tap The Hole!");

                // set dialog message
                SpannableString s = new SpannableString("Experimenta j\u00e1 o novo jogo Tap The Hole: https://play.google.com/store/apps/details?id=com.tapthehole");
                // Linkify turns the URL in the message into a clickable span.
                Linkify.addLinks(s, Linkify.ALL);
                alertDialogBuilder.setMessage(s);
                alertDialogBuilder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The logo view becomes the dialog's custom content. After show(), the message
                // TextView is looked up to give it a link movement method, without which the
                // linkified URL would not respond to taps.
                alertDialogBuilder.setView(tapTheHoleLogo);

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }else if(currentLanguage.equals("es")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set title
                alertDialogBuilder.setTitle("Tap The Hole!");

                // set dialog message
                SpannableString s = new SpannableString("Prueba el nuevo juego Tap The Hole: https://play.google.com/store/apps/details?id=com.tapthehole");
                Linkify.addLinks(s, Linkify.ALL);
                alertDialogBuilder.setMessage(s);
                alertDialogBuilder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setView(tapTheHoleLogo);

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set title
                alertDialogBuilder.setTitle("Tap The Hole!");

                // set dialog message
                SpannableString s = new SpannableString("Flash Alerts on Call and SMS: https://play.google.com/store/apps/details?id=com.example.flashalerts");
                Linkify.addLinks(s, Linkify.ALL);
                alertDialogBuilder.setMessage(s);
                alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setView(tapTheHoleLogo);

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }

            showMyAd = false;

            SharedPreferences.Editor editor = getSharedPreferences("adPreferences", MODE_PRIVATE).edit();
            editor.putBoolean("show", false);
            // commit writes synchronously, so the flag is stored before onCreate returns and the
            // next launch skips the dialog.
            editor.commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Settings menu item
        MenuItem settings = menu.findItem(R.id.settings);
        // The exit listener is attached inside this block, so it is set only when the settings
        // item is also found.
        if (settings != null) {
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    // Returning true from a click listener consumes the click, so
                    // onOptionsItemSelected is not called for it.
                    return true;
                }
            });

            // Exit menu item
            MenuItem exit = menu.findItem(R.id.exit);
            if (exit != null) {
                exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        exit();
                        return true;
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and exit are handled by their own click listeners
        int id = item.getItemId();

        // Consumes both ids as a fallback, so they never reach the superclass.
        if (id == R.id.settings) {
            return true;
        } else if (id == R.id.exit) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the activity while the alarm is sounding, for example by tapping its
        // notification, simulates a stop press and silences the alarm at once.
        if (alarmActivated){
            Button stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
            stopListeningButton.performClick();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that a "Clap" broadcast cannot reach a destroyed
        // activity's views.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms followed by one at 11500 ms gives 12000 > 11500, so the app
        // exits. A second press at 12500 ms only shows the toast and restarts the window. Because
        // backPressed starts at 0, the first press always shows the toast.
        if (backPressed + 2000 > System.currentTimeMillis()){
            exit();
        }else{
            Toast.makeText(getBaseContext(), getString(R.string.pressToExit),
                    Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that triggers exit.
        backPressed = System.currentTimeMillis();
    }

    protected void exit(){
        // Reuses the stop handler to restore the volume, stop the service and silence any alarm.
        Button stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
        stopListeningButton.performClick();
        // Runs after the click because the stop handler may post a new id-0 notification.
        // System.exit then ends the whole process.
        clearNotification();
        System.exit(0);
    }

    /**
     * Uses the manager stored in onCreate, so it must only be called after an instance has run
     * onCreate.
     */
    static public void clearNotification(){
        notificationManager.cancel(0);
    }

    static public void addNotification(){
        if (showInNotificationBar){
        }
    }

    /**
     * Does nothing if the ad has not finished loading, so a stop pressed soon after start may show
     * no ad.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * A fragment that hosts a banner ad from the fragment_ad layout.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // Looked up in the fragment's own view, which exists by this point because
            // onCreateView has returned it.
            mAdView = (AdView) getView().findViewById(R.id.adView);
            // The emulator is registered as a test device, so ads requested there are test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // All emulators
                    .build();
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        /** Called when leaving the activity */
        @Override
        public void onPause() {
            // mAdView is null if onActivityCreated never ran, and then there is no ad view to
            // pause, resume or destroy.
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        /** Called when returning to the activity */
        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /** Called before the activity is destroyed */
        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }
    }
}
