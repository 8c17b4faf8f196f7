/*
 * Settings screen that reads and writes static fields on MainActivity, so every change takes
 * effect at once and there is no save step. onCreate styles the views, loads each control from
 * MainActivity's static values and then attaches listeners that write each change back to those
 * fields. The ringtone button opens the system picker, and onActivityResult stores the Uri it
 * returns. The notification checkbox posts or clears an ongoing notification with id 0. The menu
 * item and Back both finish this activity.
 */
package com.lanrolia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SettingsActivity extends ActionBarActivity {
	//context reference for use in the listeners
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		setTitle("Clap to Find my Phone Settings");
		
		//Get all settings related UI objects
		TextView enableAudioVibrationSettingsTextView = (TextView)findViewById(R.id.enableSoundVibrationTextView);
		final CheckBox enableAudioCheckbox = (CheckBox)findViewById(R.id.enableSoundCheckbox);
		final CheckBox enableVibrationCheckbox = (CheckBox)findViewById(R.id.enableVibrationCheckbox);
		TextView audioSettingsTextView = (TextView)findViewById(R.id.soundSettingsTextView);
		TextView audioVolumeTextView = (TextView)findViewById(R.id.soundVolumeTextView);
		SeekBar audioVolumeSeekBar = (SeekBar)findViewById(R.id.soundVolumeSeekBar);
		Button chooseAudioFileButton = (Button)findViewById(R.id.chooseSoundFileButton);
		TextView notificationSettingsTextView = (TextView)findViewById(R.id.notificationSettingsTextView);
		final CheckBox showNotificationsCheckbox = (CheckBox)findViewById(R.id.showNotificationsCheckbox);
		
		//Set colors and text size
		enableAudioVibrationSettingsTextView.setTextColor(Color.RED);
		enableAudioVibrationSettingsTextView.setTextSize(30);
		
		enableAudioCheckbox.setTextColor(Color.DKGRAY);
		enableAudioCheckbox.setTextSize(20);
		
		enableVibrationCheckbox.setTextColor(Color.DKGRAY);
		enableVibrationCheckbox.setTextSize(20);
		
		audioSettingsTextView.setTextColor(Color.RED);
		audioSettingsTextView.setTextSize(30);

		audioVolumeTextView.setTextColor(Color.DKGRAY);
		audioVolumeTextView.setTextSize(20);
		
		chooseAudioFileButton.setBackgroundColor(Color.DKGRAY);
		chooseAudioFileButton.setTextColor(Color.WHITE);
		chooseAudioFileButton.setTextSize(20);
		
		notificationSettingsTextView.setTextColor(Color.RED);
		notificationSettingsTextView.setTextSize(30);
		
		showNotificationsCheckbox.setTextColor(Color.DKGRAY);
		showNotificationsCheckbox.setTextSize(20);
		
		//Set layout states based on static values
		if(MainActivity.audio)
			enableAudioCheckbox.setChecked(true);
		else
			enableAudioCheckbox.setChecked(false);
		
		if(MainActivity.vibration)
			enableVibrationCheckbox.setChecked(true);
		else
			enableVibrationCheckbox.setChecked(false);
		
		// This runs before the seek bar listener is attached, so setting the starting value does
		// not fire onProgressChanged.
		audioVolumeSeekBar.setProgress(MainActivity.audioVolume);

		if(MainActivity.showInNotificationBar)
			showNotificationsCheckbox.setChecked(true);
		else
			showNotificationsCheckbox.setChecked(false);

		//Click and drag listeners for UI objects
		enableAudioCheckbox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// By the time onClick runs, the checkbox has already toggled, so isChecked gives
				// the new state.
				if(enableAudioCheckbox.isChecked())
					MainActivity.audio = true;
				else
					MainActivity.audio = false;
			}
		});
		
		enableVibrationCheckbox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Works the same way as the sound checkbox, writing the new state straight into
				// the shared static flag.
				if(enableVibrationCheckbox.isChecked())
					MainActivity.vibration = true;
				else
					MainActivity.vibration = false;
			}
		});
		
		audioVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// fromUser is ignored, so any progress change is written through immediately, in
				// the seek bar's 0..max range.
				MainActivity.audioVolume = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

		});
		
		chooseAudioFileButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				//create intent to choose a ringtone from the phone
				Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// Hiding the silent entry and listing only ringtone-type sounds means the picker
				// offers only real ringtones. Request code 0 is never checked in onActivityResult.
				ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				startActivityForResult(ringtonePickerIntent, 0);
			}
		});
		
		showNotificationsCheckbox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(showNotificationsCheckbox.isChecked())
				{
					MainActivity.showInNotificationBar = true;
					
					// REORDER_TO_FRONT makes a tap on the notification resume an existing
					// MainActivity rather than stacking a new one.
					Intent thisIntent = new Intent(context, MainActivity.class);
					thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, thisIntent, 0);
					Builder notification = new NotificationCompat.Builder(context);
					
					// Ongoing stops the user from swiping the notification away; auto-cancel
					// removes it when it is tapped.
					notification.setContentTitle("Clap! Phone Finder").setContentText("Not listening").setSmallIcon(R.drawable.logo_notification).setContentIntent(pendingIntent)
					.setOngoing(true).setAutoCancel(true);
					
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Id 0 means that checking the box again replaces the same notification
					// instead of adding a second one.
					notificationManager.notify(0, notification.build());
				}
				else
				{
					// Unchecking clears the flag first and then asks MainActivity to remove the
					// notification.
					MainActivity.showInNotificationBar = false;
					MainActivity.clearNotification();
				}
			}
		});
	}
	
	//Returned from ringtonePickerIntent
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// If the user cancels the picker, the result is not RESULT_OK and the previous
		// audioFilePath is kept.
		if(resultCode == RESULT_OK)
		{
			//Get the ringtone the user picked
			Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null Uri also leaves the stored path unchanged, so audioFilePath is never set to
			// null here.
			if(pickedUri != null)
			{
				MainActivity.audioFilePath = pickedUri;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		
		//Get main menu item and set action listener
		MenuItem main = menu.findItem(R.id.main);
		// Guards against a menu resource that does not contain this item.
		if(main != null)
		{
			main.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item) 
				{
					//Switch to main activity
					Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
					// Brings the existing MainActivity back, so its onCreate does not reset the settings.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					// Finishing stops Back in MainActivity from returning here. Nothing is lost,
					// because all settings already live in static fields.
					finish();
					return true;
				}
			});
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The click listener on this item returns true, which consumes the click, so this branch
		// is reached only if that listener was never set. It returns true with no action.
		if (id == R.id.main) 
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//Close settings on back button press
	public void onBackPressed()
	{
	    // Finishes directly instead of calling super. No state needs saving because every control
	    // already wrote its value out.
	    finish();
	}
}
