package com.example.etc;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into the raw file, then encodes that file to
 * the MP3 file. The activity is not needed for either step; callers pass null.
 */
public class AudioRecorder2Mp3Util {
	public static final int SAMPLE_RATE = 16000;
	// MP3 bit rate in kbit/s, enough for a spoken introduction
	public static final int BIT_RATE = 32;
	// cleanFile flags, added together: 1 deletes the raw file, 2 the MP3 file, 3 both
	public static final int RAW = 1;
	public static final int MP3 = 2;

	private String rawFilePath;
	private String mp3FilePath;
	private AudioRecord audioRecord;
	private Thread recordThread;
	private volatile boolean isRecording = false;

	public AudioRecorder2Mp3Util(Activity activity, String rawFilePath, String mp3FilePath) {
		this.rawFilePath = rawFilePath;
		this.mp3FilePath = mp3FilePath;
	}

	/**
	 * Starts the microphone and a thread that writes what it hears to the raw file until
	 * stopRecordingAndConvertFile.
	 */
	public void startRecording() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < 2048) {
			bufferSize = 2048;
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		isRecording = true;
		final AudioRecord record = audioRecord;
		final byte[] buffer = new byte[bufferSize];
		recordThread = new Thread() {
			public void run() {
				try {
					FileOutputStream out = new FileOutputStream(rawFilePath);
					try {
					while (isRecording) {
						int read = record.read(buffer, 0, buffer.length);
						if (read > 0) {
							out.write(buffer, 0, read);
						} else if (read < 0) {
							break;
						}
					}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		recordThread.start();
	}

	/**
	 * Stops the recording, waits for the raw file to be complete and encodes it to the MP3 file.
	 * Blocks while encoding, so it runs off the main thread.
	 */
	public void stopRecordingAndConvertFile() {
		isRecording = false;
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordThread = null;
		}
		close();
		try {
			convertRawToMp3();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void convertRawToMp3() throws IOException {
		File rawFile = new File(rawFilePath);
		if (!rawFile.exists()) {
			return;
		}
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		FileInputStream in = new FileInputStream(rawFile);
		FileOutputStream out = new FileOutputStream(mp3FilePath);
		try {
			int read;
			while ((read = in.read(pcm)) > 0) {
				// a 16-bit sample is never split between two reads
				if (read % 2 == 1) {
					int more = in.read();
					if (more < 0) {
						read--;
					} else {
						pcm[read++] = (byte) more;
					}
				}
				int encoded = encoder.encodeBuffer(pcm, 0, read, mp3);
				out.write(mp3, 0, encoded);
			}
			int encoded = encoder.encodeFinish(mp3);
			out.write(mp3, 0, encoded);
		} finally {
			encoder.close();
			in.close();
			out.close();
		}
	}

	/**
	 * flag 1 deletes the raw file, 2 the MP3 file, 3 both.
	 */
	public void cleanFile(int flag) {
		if ((flag & RAW) != 0) {
			new File(rawFilePath).delete();
		}
		if ((flag & MP3) != 0) {
			new File(mp3FilePath).delete();
		}
	}

	/**
	 * Lets go of the microphone. Safe to call more than once.
	 */
	public synchronized void close() {
		isRecording = false;
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}
}
