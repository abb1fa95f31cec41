/*
 * Records one voice clip from the microphone into a new 3GP file, lets the user play it back, and
 * returns the file's path to the caller on send, or a canceled result on cancel. Four layouts act
 * as modes (before, during, after recording, and playing), and the set*Mode methods show exactly
 * one of them. One Timer runs a progress task each second: the recording task stops recording
 * after MAX_SEC ticks, and the playing task stops playback once the clip's length in seconds has
 * passed. The tasks run on the timer's thread, read is_recording and is_playing to end themselves,
 * and post UI-changing calls back with runOnUiThread.
 */
package com.mirarix.zbaboIM.gui.record;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Recording extends Activity implements View.OnClickListener {

	private static final String LOG_CAT_TAG = "Zbabo";
	/**
	 * Static, so it keeps the name picked by the most recent onCreate; the recorder writes it, the
	 * player reads it and send returns it.
	 */
	private static String mFileName = null;
	private static final String APP_PREFIX = "zbabo"; // for the temporary file
														// name of a recording
	private static final String SUFFIX_3GP = ".3gp";
	/**
	 * Built once, when the class loads, from the external storage directory.
	 */
	private static final String ATTACH_PATH = Environment
			.getExternalStorageDirectory() + "/Zbabo/Attachments";
	private static final String FILENAME_EXTRA = "file_name";
	/**
	 * Ticks of the recording task before recording stops: the first tick runs at once, so the bar
	 * reaches 20 at about 19 s and the tick at 20 s posts stop().
	 */
	private static final int MAX_SEC = 20;
	String file_name;
	boolean is_recording, is_playing; // checked by cancel() and the progress
										// tasks
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * The single timer thread shared by both progress tasks.
	 */
	private Timer mTimer = new Timer();
	int BufferElements2Rec = 1024;
	int BytesPerElement = 2;

	Button record_cancel_btn, record_cancel_btn2, record_record_btn,
			record_stop, record_stop2, record_play_btn, record_send_btn;
	LinearLayout before_record, mid_record, after_record, play_record;
	ProgressBar record_progress_bar;
	TextView record_title;

	private void initGUIControls() {
		record_title = (TextView) findViewById(R.id.record_title);
		record_progress_bar = (ProgressBar) findViewById(R.id.record_progress_bar);
		// setBeforeRecordMode, called next in onCreate, raises the max to MAX_SEC + 10, so a full
		// 20-second recording fills 20 of 30.
		record_progress_bar.setMax(MAX_SEC);

		record_record_btn = (Button) findViewById(R.id.record_record_btn);
		record_record_btn.setOnClickListener(this);

		record_cancel_btn = (Button) findViewById(R.id.record_cancel_btn);
		record_cancel_btn.setOnClickListener(this);

		record_stop = (Button) findViewById(R.id.record_stop);
		record_stop.setOnClickListener(this);

		record_play_btn = (Button) findViewById(R.id.record_play_btn);
		record_play_btn.setOnClickListener(this);

		record_send_btn = (Button) findViewById(R.id.record_send_btn);
		record_send_btn.setOnClickListener(this);

		record_cancel_btn2 = (Button) findViewById(R.id.record_cancel_btn2);
		record_cancel_btn2.setOnClickListener(this);

		record_stop2 = (Button) findViewById(R.id.record_stop2);
		record_stop2.setOnClickListener(this);

		before_record = (LinearLayout) findViewById(R.id.before_record);
		mid_record = (LinearLayout) findViewById(R.id.mid_record);
		after_record = (LinearLayout) findViewById(R.id.after_record);
		play_record = (LinearLayout) findViewById(R.id.play_record);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording);
		is_recording = false;
		is_playing = false;
		// load controls
		initGUIControls();
		setBeforeRecordMode();
		// create a new file

		try {
			// A thrown exception or a null name both show the error toast and finish the activity.
			mFileName = Attachments.createNewFilename(ATTACH_PATH, APP_PREFIX,
					SUFFIX_3GP);
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG,
					"Recording-OnCreate-ErrorCreating3gpFile-" + e.toString());
			MyToast.show(Recording.this, R.drawable.main_logo,
					getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			finish();

		}
		if (mFileName == null) {
			MyToast.show(Recording.this, R.drawable.main_logo,
					getString(R.string.err_create_file), Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/* Record button clicked */
	private void record() {
		try {
			startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		setMidRecordMode();
		is_recording = true;
		// Scheduled only after startRecording succeeded; on failure startRecording has already
		// shown its toast and the before-record mode stays.
		mTimer.scheduleAtFixedRate(new RecordingProgressTask(), 0, 1000);
	}

	/* Cancel button clicked */
	private void cancel() {
		// Only a running recorder is stopped; the result carries no file name.
		if (is_recording)
			stopRecording();
		Intent result_cancel_intent = new Intent();
		setResult(RESULT_CANCELED, result_cancel_intent);
		finish();
	}

	/* Stop Playing button clicked */
	private void stopPlaying() {
		// Cleared before release so the playing task cancels itself on its next tick. mPlayer must
		// be non-null here; onPause checks it first.
		is_playing = false;
		mPlayer.release();
		mPlayer = null;
		setAfterRecordMode();
	}

	/* Stop button clicked */
	private void stop() {
		// Cleared first so the recording task cancels itself on its next tick when the user stops
		// early.
		is_recording = false;
		setAfterRecordMode();
		stopRecording();
	}

	/* Play button clicked */
	private void play() {
		setPlayRecordMode();
		playRecording();
	}

	/* Send button clicked */
	private void send() {
		Intent result_send_intent = new Intent();
		// The caller reads the recorded file's path under FILENAME_EXTRA.
		result_send_intent.putExtra(FILENAME_EXTRA, mFileName);
		setResult(RESULT_OK, result_send_intent);
		finish();
	}

	/* Buttons on and off */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		/*Before recording*/
		case R.id.record_cancel_btn:
			cancel();
			break;
		case R.id.record_record_btn:
			record();
			break;
		/*While recording*/
		case R.id.record_stop:
			stop();
			break;
		/*After recording*/
		case R.id.record_cancel_btn2:
			cancel();
			break;
		case R.id.record_play_btn:
			play();
			break;
		case R.id.record_send_btn:
			send();
			break;
		/*While playing*/
		case R.id.record_stop2:
			stopPlaying();
			break;
		}
	}

	private void setBeforeRecordMode() {
		record_title.setText(getString(R.string.start_record));
		record_progress_bar.setMax(MAX_SEC + 10);
		record_progress_bar.setProgress(0);
		before_record.setVisibility(View.VISIBLE);
		mid_record.setVisibility(View.INVISIBLE);
		after_record.setVisibility(View.INVISIBLE);
		play_record.setVisibility(View.INVISIBLE);
	}

	private void setMidRecordMode() {
		record_title.setText(getString(R.string.recording));
		record_progress_bar.setProgress(0);
		before_record.setVisibility(View.INVISIBLE);
		mid_record.setVisibility(View.VISIBLE);
		after_record.setVisibility(View.INVISIBLE);
		play_record.setVisibility(View.INVISIBLE);
	}

	private void setAfterRecordMode() {
		record_title.setText(getString(R.string.recorded));
		// Shows the bar full whatever the recorded length was.
		record_progress_bar.setProgress(MAX_SEC + 10);
		before_record.setVisibility(View.INVISIBLE);
		mid_record.setVisibility(View.INVISIBLE);
		after_record.setVisibility(View.VISIBLE);
		play_record.setVisibility(View.INVISIBLE);
	}

	private void setPlayRecordMode() {
		record_title.setText(getString(R.string.playing));
		record_progress_bar.setProgress(0);
		before_record.setVisibility(View.INVISIBLE);
		mid_record.setVisibility(View.INVISIBLE);
		after_record.setVisibility(View.INVISIBLE);
		play_record.setVisibility(View.VISIBLE);
	}

	private class PlayingProgressTask extends TimerTask {
		int max_sec;

		public PlayingProgressTask(int duration) {
			// Milliseconds rounded up to whole seconds. For example, 4700 ms gives a max of 5, so
			// playback is treated as done after 5 ticks, and a clip under a second after 1. The
			// constructor runs on the caller's thread.
			max_sec = (duration + 999) / 1000;
			record_progress_bar.setMax(max_sec);
		}

		@Override
		public void run() {
			// Stopped by the user: stopPlaying already ran.
			if (!is_playing) {
				// This cancel() is TimerTask.cancel, which hides the activity's cancel inside the
				// task: it only ends this task's future runs and leaves the activity open.
				cancel();
				return;
			}
			// setPlayRecordMode reset the progress to 0 before this task was scheduled, so it
			// counts the seconds played.
			int current_value = record_progress_bar.getProgress();
			if (current_value < max_sec) {
				record_progress_bar
						.setProgress(record_progress_bar.getProgress() + 1);
			} else {
				// The playback is finished, unless the user stopped it since
				runOnUiThread(new Runnable() {
					public void run() {
						if (is_playing)
							stopPlaying();
					}
				});
				// TimerTask.cancel again; the posted runnable checks is_playing because the user
				// may have stopped playback before it runs.
				cancel();
			}

		}
	}

	private class RecordingProgressTask extends TimerTask {
		@Override
		public void run() {
			if (!is_recording) {
				cancel();
				return;
			}
			// Progress starts at 0 from setMidRecordMode; each tick adds one until MAX_SEC, and
			// the next tick posts stop() to the UI thread and ends the task.
			if (record_progress_bar.getProgress() < MAX_SEC) {
				record_progress_bar
						.setProgress(record_progress_bar.getProgress() + 1);
			} else {
				// The record is finished
				runOnUiThread(new Runnable() {
					public void run() {
						stop();
					}
				});
				cancel();
			}

		}
	}

	private void playRecording() {
		// A new player for each play; stopPlaying releases it and sets it back to null.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			is_playing = true;
			// is_playing is set before scheduling because the first tick runs immediately and
			// would otherwise cancel the task; the task's max comes from getDuration in
			// milliseconds.
			mTimer.scheduleAtFixedRate(new PlayingProgressTask(mPlayer
					.getDuration()), 0, 1000);
			mPlayer.start();
		} catch (IOException e) {
			Log.e(LOG_CAT_TAG, "prepare() failed-" + e.toString());
		}
	}

	/**
	 * Any failure to prepare or start shows a toast and throws a plain Exception, which record()
	 * catches to stay in the before-record mode.
	 */
	private void startRecording() throws Exception {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		// stop a previous recording, if any
		try {
			// stop on a new or idle recorder throws IllegalStateException; it is ignored so reset
			// can follow.
			mRecorder.stop();
		} catch (Exception e) {
		}
		// reset returns the recorder to its initial state. MediaRecorder needs the audio source
		// set before the output format, and the encoder after it.
		mRecorder.reset();

		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setAudioChannels(1);
		Log.e("yyy", "yyy-filename recorded:" + mFileName);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e(LOG_CAT_TAG, "prepare() failed-" + e.toString());
			MyToast.show(Recording.this, R.drawable.main_logo,
					getString(R.string.err_recording), Toast.LENGTH_SHORT);
			throw (new Exception("Cannot start"));
		} catch (IllegalStateException ex) {
			Log.e(LOG_CAT_TAG, "start() failed-" + ex.toString());
			MyToast.show(Recording.this, R.drawable.main_logo,
					getString(R.string.err_recording), Toast.LENGTH_SHORT);
			throw (new Exception("Cannot start"));
		}

	}

	private void stopRecording() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				Log.e(LOG_CAT_TAG, "Nothing to stop");
				return;
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The recorder is released without stop; its progress task still checks is_recording.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		// A playback stops as on the stop button, so its progress task ends with it.
		if (mPlayer != null) {
			stopPlaying();
		}
	}
}
