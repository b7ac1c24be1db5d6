/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and plays received PCM through an AudioTrack.
 * Recording runs recordRunnable on recordThread, which hands chunks to the current SoundCallBack
 * while isRecording is true. Playback is queued: play posts each buffer to a HandlerThread that
 * writes it to the track, but only after startPlay sets isPlaying. release stops both sides, stops
 * the play thread, and then frees the recorder and track.
 */
package com.valdavel.doctorQH.manager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class SoundManager {

	private static final int FREQUENCE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 8000 samples/s at 2 bytes each is 16000 bytes/s. Each 320-byte chunk is therefore 160
	 * samples, or 20 ms.
	 */
	private static final int SEND_SOUND_BUFFER_SIZE = 320;

	public interface SoundCallBack {
		public void onSoundRecord(byte[] data, int length);
	}

	private boolean isRecording = false, isPlaying = false;
	private AudioRecord recorder;
	private AudioTrack track;
	private Handler playHandler;
	private HandlerThread playThread;
	private SoundCallBack mSoundCallBack;

	private int bufferSize;

	public SoundManager() {
		bufferSize = AudioRecord.getMinBufferSize(FREQUENCE, CHANNEL_CONFIG,
				AUDIO_ENCODING);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCE,
				CHANNEL_CONFIG, AUDIO_ENCODING, bufferSize);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, FREQUENCE,
				CHANNEL_CONFIG, AUDIO_ENCODING, bufferSize,
				AudioTrack.MODE_STREAM);
		playThread = new HandlerThread("client_sound_play_thread");
		playThread.start();
		// Only PLAY is handled. play() declares its own local PLAY = 2, so the two values must
		// stay equal.
		final int START = 1, PLAY = 2;
		playHandler = new Handler(playThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PLAY:
					int length = msg.arg1;
					byte[] data = (byte[]) msg.obj;
					// Reading the field once means the null check and the write use the same
					// reference, since release sets the field to null.
					AudioTrack playTrack = track;
					if (playTrack != null) {
						playTrack.write(data, 0, length);
					}
					break;
				}
			}
		};
	}

	public void setSoundCallBack(SoundCallBack soundCallBack) {
		this.mSoundCallBack = soundCallBack;
	}

	public void record(SoundCallBack soundCallBack) {
		setSoundCallBack(soundCallBack);
		isRecording = true;
		// isRecording is set before the thread starts, so the loop's first check passes.
		recorder.startRecording();
		// A Thread can be started only once; after stopRecord interrupts it, isAlive is false once
		// run() returns, so a finished thread is replaced before it is started again.
		if (!recordThread.isAlive()) {
			if (recordThread.getState() == Thread.State.TERMINATED) {
				recordThread = new Thread(recordRunnable);
			}
			recordThread.start();
		}
	}

	public void stopRecord() {
		isRecording = false;
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			recorder.stop();
		}
		// The read loop ends at its next isRecording check. The interrupt alone does not stop it,
		// because the loop never tests the interrupt flag.
		if (!recordThread.isInterrupted()) {
			recordThread.interrupt();
		}
	}

	public void startPlay() {
		track.play();
		isPlaying = true;
	}

	public void stopPlay() {
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			track.stop();
		}
		isPlaying = false;
	}

	public void play(byte[] data, int length) {
		if (isPlaying) {
			// Buffers that arrive before startPlay or after stopPlay are dropped. The array is
			// queued by reference, so the caller must not overwrite it before the play thread
			// writes it.
			if (data != null && data.length > 0) {
				final int PLAY = 2;
				Message msg = Message.obtain(playHandler, PLAY, length, length,
						data);
				msg.sendToTarget();
			}
		}
	}

	public void release() {
		stopRecord();
		stopPlay();
		// The handler messages are removed and the looper quits before the track is released, so
		// queued frames are never written to the released track.
		playHandler.removeMessages(1);
		playHandler.removeMessages(2);
		playThread.quit();
		try {
			playThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (track != null) {
			track.release();
			track = null;
		}
	}

	class RecordTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			isRecording = true;
			try {
				// This loop reads full bufferSize chunks, not 320-byte ones, and starts and stops
				// the recorder itself.
				byte[] buffer = new byte[bufferSize];
				recorder.startRecording();
				int bufferReadResult;
				while (isRecording) {
					bufferReadResult = recorder.read(buffer, 0, buffer.length);
					if (mSoundCallBack != null) {
						mSoundCallBack.onSoundRecord(buffer, bufferReadResult);
					}
				}
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private final Runnable recordRunnable = new Runnable() {

		@Override
		public void run() {
			byte[] buffer = new byte[SEND_SOUND_BUFFER_SIZE];
			int bufferReadResult;
			while (isRecording) {
				try {
					// read can return a negative error code, which reaches the callback unchanged
					// as the length. Exceptions are swallowed so that one failed chunk does not
					// end capture.
					bufferReadResult = recorder.read(buffer, 0, buffer.length);
					if (mSoundCallBack != null) {
						mSoundCallBack.onSoundRecord(buffer, bufferReadResult);
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Created with the instance. record replaces it once it has terminated, because a Thread can
	 * be started only once.
	 */
	Thread recordThread = new Thread(recordRunnable);
}
