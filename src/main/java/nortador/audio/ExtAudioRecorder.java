package nortador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records a voice message from the microphone into a file: AMR-NB through MediaRecorder
 * (compressed, ".amr"), or 16-bit mono PCM through AudioRecord into a WAV file (".wav").
 * Use: setOutputFile, prepare, start, then stop + release + reset to keep the file, or clear to
 * throw it away; after either the recorder can record again.
 */
public class ExtAudioRecorder {
	private enum State {
		INITIALIZING, READY, RECORDING, STOPPED, ERROR
	}

	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;
	// One amplitude step; a 16-bit peak of 32767 gives about 12.
	private static final double AMPLITUDE_STEP = 2700.0;

	private final boolean compressed;
	private State state = State.INITIALIZING;
	private String filePath = null;

	private MediaRecorder mediaRecorder = null;

	private AudioRecord audioRecord = null;
	private int bufferSize;
	private RandomAccessFile wavFile = null;
	private int payloadSize = 0;
	private Thread readThread = null;
	private volatile boolean reading = false;
	private volatile int peak = 0;

	/**
	 * A new recorder: compressed (AMR) when recordingCompressed is true, else uncompressed WAV.
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder(recordingCompressed);
	}

	private ExtAudioRecorder(boolean recordingCompressed) {
		compressed = recordingCompressed;
	}

	/**
	 * Sets the file to record into, adding ".amr" or ".wav" when the name has no such ending.
	 * Returns the file name used, or null when the recorder or the microphone is not ready.
	 */
	public String setOutputFile(String name) {
		if (state != State.INITIALIZING || name == null)
			return null;
		String ext = compressed ? ".amr" : ".wav";
		if (!name.toLowerCase().endsWith(ext))
			name += ext;
		try {
			if (compressed) {
				if (mediaRecorder == null)
					mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(name);
			} else {
				if (audioRecord == null) {
					bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// A tenth of a second at least.
					if (bufferSize < SAMPLE_RATE * 2 / 10)
						bufferSize = SAMPLE_RATE * 2 / 10;
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				}
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
					throw new IllegalStateException("AudioRecord not initialized");
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = State.ERROR;
			return null;
		}
		filePath = name;
		return name;
	}

	public void prepare() {
		if (state != State.INITIALIZING || filePath == null)
			return;
		try {
			if (compressed) {
				mediaRecorder.prepare();
			} else {
				wavFile = new RandomAccessFile(filePath, "rw");
				wavFile.setLength(0);
				payloadSize = 0;
				writeWavHeader();
			}
			state = State.READY;
		} catch (Exception e) {
			e.printStackTrace();
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY)
			return;
		peak = 0;
		try {
			if (compressed) {
				mediaRecorder.start();
			} else {
				audioRecord.startRecording();
				reading = true;
				readThread = new Thread(new Runnable() {
					@Override
					public void run() {
						readLoop();
					}
				});
				readThread.start();
			}
			state = State.RECORDING;
		} catch (Exception e) {
			e.printStackTrace();
			state = State.ERROR;
		}
	}

	/**
	 * Loudness of the input since the last call, in steps of 2700 of a 16-bit sample (0 to
	 * about 12); 0 when not recording.
	 */
	public double getAmplitude() {
		if (state != State.RECORDING)
			return 0;
		int v;
		if (compressed) {
			try {
				v = mediaRecorder.getMaxAmplitude();
			} catch (Exception e) {
				v = 0;
			}
		} else {
			synchronized (this) {
				v = peak;
				peak = 0;
			}
		}
		return v / AMPLITUDE_STEP;
	}

	// Ends the recording and completes the file.
	public void stop() {
		if (state != State.RECORDING)
			return;
		try {
			if (compressed) {
				mediaRecorder.stop();
			} else {
				stopReading();
				audioRecord.stop();
				finishWavFile();
			}
			state = State.STOPPED;
		} catch (Exception e) {
			e.printStackTrace();
			state = State.ERROR;
		}
	}

	// Frees the microphone; a recording still running is ended first.
	public void release() {
		if (state == State.RECORDING)
			stop();
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (audioRecord != null) {
			stopReading();
			audioRecord.release();
			audioRecord = null;
		}
		closeWavFile();
	}

	// Makes the recorder ready for a new setOutputFile; the last file is kept.
	public void reset() {
		release();
		filePath = null;
		payloadSize = 0;
		state = State.INITIALIZING;
	}

	// Throws the current recording away: stops, deletes its file and resets the recorder.
	public void clear() {
		String path = filePath;
		release();
		if (path != null) {
			File f = new File(path);
			if (f.exists())
				f.delete();
		}
		reset();
	}

	private void readLoop() {
		byte[] buffer = new byte[bufferSize];
		long startTime = System.currentTimeMillis();
		int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		while (reading) {
			int n = audioRecord.read(buffer, 0, buffer.length);
			if (n < 0)
				break;
			if (n == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			int max = 0;
			for (int i = 0; i + 1 < n; i += 2) {
				int s = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
				if (s > max)
					max = s;
			}
			synchronized (this) {
				if (max > peak)
					peak = max;
			}
			try {
				wavFile.write(buffer, 0, n);
				payloadSize += n;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			// A source that answers faster than real time is read no faster than the clock.
			long ahead = payloadSize * 1000L / byteRate - (System.currentTimeMillis() - startTime);
			if (ahead > 0) {
				try {
					Thread.sleep(ahead);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private void stopReading() {
		reading = false;
		if (readThread != null) {
			try {
				readThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			readThread = null;
		}
	}

	private void writeWavHeader() throws IOException {
		int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		wavFile.writeBytes("RIFF");
		wavFile.writeInt(Integer.reverseBytes(36 + payloadSize));
		wavFile.writeBytes("WAVE");
		wavFile.writeBytes("fmt ");
		wavFile.writeInt(Integer.reverseBytes(16));
		wavFile.writeShort(Short.reverseBytes((short) 1)); // PCM
		wavFile.writeShort(Short.reverseBytes((short) CHANNELS));
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		wavFile.writeInt(Integer.reverseBytes(byteRate));
		wavFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
		wavFile.writeShort(Short.reverseBytes((short) BITS));
		wavFile.writeBytes("data");
		wavFile.writeInt(Integer.reverseBytes(payloadSize));
	}

	// Puts the final sizes into the header and closes the file.
	private void finishWavFile() throws IOException {
		if (wavFile == null)
			return;
		wavFile.seek(0);
		writeWavHeader();
		closeWavFile();
	}

	private void closeWavFile() {
		if (wavFile != null) {
			try {
				wavFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			wavFile = null;
		}
	}
}
