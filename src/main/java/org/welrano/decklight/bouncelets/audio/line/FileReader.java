package org.welrano.decklight.bouncelets.audio.line;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.common.audio.file.AudioFileTypes;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.convert.Resampler;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.EndingSourceBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InFile;
import org.welrano.utils.Log;
import org.welrano.utils.LowThreadFactory;
import org.welrano.utils.Severity;

/**
 * Plays a file or URL through a background reader thread that decodes 16-bit PCM blocks into a
 * bounded queue, which cycle() drains one block per cycle.
 */
public class FileReader extends Bouncelet implements Runnable, Resampler.Source, PlayStateBouncelet, EndingSourceBouncelet {

	private static final boolean QUIT_ON_DISPOSE = false;

	public InFile inFile = new InFile("file", "Input file/URL");
	public InDouble inBuffer = new InDouble("buffer", "Buffering length [s]", 0.5, 0.01, 10.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	// reader thread
	private Thread reader;

	private int nbChannels;

   private AudioInputStream audioStream;
   private int queueSize;
   private volatile BlockingQueue<float[]> buffer;
	private WindowInfo windowing;

   private int countDown;

   private Resampler resampler;
   private float[][] output;

   private volatile boolean isEndOfFile;
   private long startTime = 0;
   private long nbReadFrames = 0;

   public FileReader() {
		super("audio.line.file.file-reader", "Read audio from a file or URL");
		super.setSkillType(SkillType.SIMPLIFIED);

		inFile.setSkillType(SkillType.SIMPLIFIED);
		inBuffer.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle()
	{
		// setup runs first so a reopened file is already in use for this block; a due STOP from
		// handleStateChange takes effect in the next cycle's setup.
		setup();
		play();
		handleStateChange();
	}

	/**
	 * Set if timing is adjusted to real time lines, <code>true</code> on default. Should be
	 * set before the file is opened, as it only takes effect when the file is (re)opened.
	 * @param mode <code>true</code> to wait for the buffering length before playing
	 */
	public void setRealTime(boolean mode)
	{
		isRealTime = mode;
	}

	private void setup()
	{
		if (inFile.isModified() || isPlayModeModified) {
			closeFile();
			isPlayModeModified = false;
			// Silent output before or without a file is stereo; a successful open replaces this
			// with the file's channel count.
			nbChannels = 2;

			if (!playState.equals(PlayState.STOP)) {
				openFile();
			}

			if (isRealTime) {
				// Number of silent cycles before playback, e.g. 0.5 s * 48000 / 512 = 46.875,
				// truncated to 46 blocks.
				countDown = (int) (inBuffer.read() * AudioConfig.getSampleRate() / AudioConfig.blockSize());
			} else {
				countDown = 0;
			}
		}
	}

	private void closeFile() {
		if (reader != null) {
			reader.interrupt();

			try {
				// Waits at most one second for the reader thread to end after the interrupt.
				reader.join(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			reader = null;
			buffer = null;
		}

		if (audioStream != null) {
			try {
				// Holds the same lock as the reader's read, so the stream is never closed while a
				// block is being read.
				synchronized (audioStream) {
					audioStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			audioStream = null;
		}

		resampler = null;
		buffer = null;
	}

	private static String fileName(String url) {
		// Keeps only the last path segment, URL-decoded, e.g. "dir/My%20Song.wav" becomes "My
		// Song.wav".
		int pos = url.lastIndexOf('/');
		String result = url.substring(pos+1);
		try {
			return URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return result;
		}
	}

   private void openFile()
	{
		ClassLoaderUtils.ensureClassPath();

		URL url = inFile.read();
		if (url != null) {
			String fileName = fileName(url.toString());
			super.log(GraphErrorType.Information, Severity.Debug, "Opening file {0}", url);
			AudioFormat fileFormat = null;
			AudioFormat targetFormat = null;
			AudioInputStream fileStream = null;
			try {
				fileStream = AudioFileTypes.instance().getAudioInputStream(fileName, url.openStream());
				fileFormat = fileStream.getFormat();
				nbChannels = fileFormat.getChannels();

				targetFormat = new AudioFormat(
					  AudioFormat.Encoding.PCM_SIGNED,
					  fileFormat.getSampleRate(),
					  16,									// 16 bit samples
					  fileFormat.getChannels(),
					  fileFormat.getChannels()*2,			// 2 bytes (16 bit) per channel
					  fileFormat.getSampleRate(),
					  false);								// little endian
				audioStream = AudioSystem.getAudioInputStream(targetFormat, fileStream);

				// Sample rate of the file differs from the configured one => resample
				if (AudioConfig.getSampleRate() != (int)(fileFormat.getSampleRate()+0.5f)) {
					// The file rate is rounded before comparing, e.g. 44100.0 gives 44100; the
					// ratio is then 48000/44100, about 1.088.
					double ratio = (double)AudioConfig.getSampleRate() / fileFormat.getSampleRate();
					log(GraphErrorType.Information, Severity.Info, "Resampling file \"{0}\" from {1}Hz to {2}Hz",
							fileName(url.getFile()),
							(int)(fileFormat.getSampleRate()+0.5f),
							AudioConfig.getSampleRate()
					);
					resampler = new Resampler(this, ratio, fileFormat.getChannels());
				}

				// Number of blocks needed to cover the buffering length
				double blockDuration = (double)AudioConfig.blockSize() / AudioConfig.getSampleRate();
				// Example: 0.5 / (512/48000) = 46.875, truncated to 46, plus one gives 47 blocks.
				queueSize = (int) (inBuffer.read() / blockDuration)+1;
				Log.debug("Creating queue of {0} buffers", queueSize);
				buffer  = new ArrayBlockingQueue<float[]>(queueSize);

				isEndOfFile = false;
				startTime = -1;
				nbReadFrames = 0;

				reader = LowThreadFactory.getInstance().createThread(this, "FileReader thread", true);
				// Wakes a reader thread waiting on this object until audioStream is set.
				synchronized(this) {
					notify();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Error, "Cannot open source {0}: {1}", fileName, ex);
			} catch (UnsupportedAudioFileException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Error, "Cannot open file {0}: Unsupported file format", fileName);
		  	} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Catastroph, "Cannot convert from {0} to {1}: {2}", fileFormat, targetFormat, ex);
				// The stream that cannot be converted is closed, and the URL stream under it.
				try {
					fileStream.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
		  	}
		}
	}

	private void play()
	{
		final int nbFrames = AudioConfig.blockSize();
		if (windowing == null  ||  windowing.windowLength() != nbFrames)
			windowing = WindowInfo.noWindow(nbFrames);

		outAudio.prepare(nbChannels, nbFrames, windowing);
		WaveData wave = outAudio.get();

		// While buffering, not playing, or with no open file, the block is silence. countDown
		// keeps decreasing and may go negative.
		if (countDown > 0  ||  playState != PlayState.PLAY  ||  buffer == null) {
			for (int chan = 0;  chan < wave.nbChannels;  chan++) {
				Arrays.fill(wave.data[chan], 0f);
			}
			countDown--;
			return;
		}

		// The start time is taken at the first played block after each open, which resets it to
		// -1.
		if (startTime < 0.0) {
			startTime = getTime();
		}
		if (resampler == null) {
			try {
				float[] data = buffer.take();
				// Blocks whose size no longer matches the current block size and channel count are
				// dropped.
				while (data.length != wave.nbFrames*wave.nbChannels) {
					data = buffer.take();
				}
				assert (data.length == wave.nbFrames*wave.nbChannels);
				assert (wave.nbChannels == nbChannels);

				// Splits interleaved samples (L R L R ...) into one array per channel.
				for (int chan = 0;  chan < nbChannels;  chan++) {
					float[] out = wave.data[chan];
					int src = chan;
					for (int dst = 0;  dst < out.length;  dst++) {
						out[dst] = data[src];
						src += nbChannels;
					}
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		} else {
			resampler.resample(wave.data);
		}
	}

	@Override
	public void dispose() {
		closeFile();
		super.dispose();
	}

	/* ** SUPPORT ************************************************************************ */
	
   /** State of file playing */
   private PlayState playState = PlayState.STOP;
   /** Desired state, that is changed to this state when reaching <code>desiredTime</code> */
   private PlayState desiredState = PlayState.STOP;
   /** Desired time for state change, applies only to state STOP */
   private long desiredTime = -1;
   /** Flag that playMode has been changed */
   private boolean isPlayModeModified = false;
   /** Switch from real time mode or gapless mode, default is real time */
   private boolean isRealTime = true;

   /** Check if state needs be flipped */
	private void handleStateChange() {
		// Applies a postponed state, only STOP in practice, once its time has come, then clears
		// the request.
		if (desiredTime >= 0  &&  getTime() >= desiredTime) {
			setPlayState(desiredState);
			desiredTime = -1;
		}
	}

   /**
	 * Return the current play state.
	 * @return the play state
	 */
	@Override
   public PlayState getPlayState() {
   	return playState;
   }

	/**
	 * Return true when buffering is done and data is available to play.
	 */
	@Override
	public boolean isReadyToPlay() {
		if (buffer == null) {
			return false;
		}
		if (countDown <= 0  &&  !buffer.isEmpty()) {
			return true;
		}
		return false;
	}
   
   /**
	 * Return true when the bouncelet is in stop mode.
	 * @return true when stopped
	 */
	@Override
   public boolean isStopped() {
		if (playState == PlayState.STOP) {
			return true;
		}
		return false;
   }

   @Override
   public void setPlayState(PlayState state, long when) {
		// Only STOP is scheduled; every other state ignores the time and applies at once.
		if (state == PlayState.STOP) {
			// STOP is postponed until the given time is reached
			desiredState = state;
			desiredTime = when;
		} else {
			// other states are applied immediately
			setPlayState(state);
		}
	}

	/**
	 * Change the play state immediately; the file is reopened or closed on the next cycle
	 * when switching from or to STOP.
	 * @param state the new play state
	 */
	protected void setPlayState(PlayState state) {
		// Only switches into or out of STOP reopen or close the file, not changes between other
		// states.
		if ((playState == PlayState.STOP) != (state == PlayState.STOP)) {
			isPlayModeModified = true;
		}
		playState = state;
	}

	/**
	 * Returns the end time of the file, based on the start time and the number of frames read,
	 * adjusted by the resampling ratio. Only known once playing has started and the end of the file
	 * has been reached.
	 * @return -1 when unknown
	 */
	@Override
	public long getEndTime() {
		if (isEndOfFile && startTime >= 0) {
			long fileDuration = nbReadFrames;
			if (resampler != null) {
				 // Frames are scaled to the output rate; the added 1.0 makes the truncation round
				 // up.
				 fileDuration = (long)(fileDuration *resampler.getRatio() + 1.0);
			}
			return startTime + fileDuration;
		} else {
			return -1;
		}
	}

	@Override
	public float[][] getNextBlock() {
		try {
			float [] data = buffer.take();
			// The block is interleaved, so its frame count is its length divided by the channel
			// count.
			int nbFrames = data.length  / nbChannels;
			if (output == null  ||  output.length != nbChannels  ||  output[0].length != nbFrames) {
				output = new float[nbChannels][nbFrames];
			}

			for (int chan = 0;  chan < nbChannels;  chan++) {
				float[] out = output[chan];
				int src = chan;
				for (int dst = 0;  dst < out.length;  dst++) {
					out[dst] = data[src];
					src += nbChannels;
				}
			}

			return output;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			super.log(GraphErrorType.ServerError, Severity.Error, "Interrupted: {0}", ex);
		}
		return null;
	}

	@Override
	public boolean isSource() {
		return true;
	}

	/* ** Reader Thread ******************************************************************** */

   private float[][] sampleBuffers;
	private byte[][] dataBuffers;
	private int cycleIndex;
	
	@Override
	public void run()
	{
try {
		while (!Thread.interrupted()) {

			AudioInputStream source = null;
			synchronized(this) {
				// Sleeps until openFile sets a stream; an interrupt here ends the thread.
				while (audioStream == null) {
					try {
						wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
			source = audioStream;
			}

			// Even with a queue size of 1, we have triple buffer. one in the buffer for write,
			// one for consumer read, and one in second buffer ready immediately for write
			int nbCycles = queueSize+2;

			// Buffers are reallocated only when block size, channel count or queue size changes;
			// reallocation restarts the ring at index 0.
			final int nbFrames = AudioConfig.blockSize();
			final int nbSamples = nbFrames * nbChannels;
			final int nbBytes = nbSamples * 2;
			if (sampleBuffers == null  ||  sampleBuffers.length != nbCycles  ||  sampleBuffers[0].length != nbSamples) {
				sampleBuffers = new float[nbCycles][nbSamples];
				cycleIndex = 0;
			}
			if (dataBuffers == null  ||  dataBuffers.length != nbCycles  ||  dataBuffers[0].length != nbBytes) {
				dataBuffers = new byte[nbCycles][nbBytes];
				cycleIndex = 0;
			}
			byte[] data = dataBuffers[cycleIndex];
			float[] samples = sampleBuffers[cycleIndex];

			if (! isEndOfFile) {
				try {
					synchronized(source) {
						boolean endOfFile = false;
						int offset = 0;
						// Repeats the read until the whole block is filled, because a single read
						// may return fewer bytes.
						int read = source.read(data, offset, data.length-offset);
						while (offset < data.length) {
							if (read < 0) {
								endOfFile = true;
								// At end of stream the rest of the block is zero-padded; later
								// blocks are all silence.
								Arrays.fill(data, offset, data.length, (byte)0);
								break ;
							} else {
								offset += read;
								read = source.read(data, offset, data.length-offset);
							}
						}
						read = offset;
						if (read > 0) {
							// Bytes converted to frames, e.g. 2048 bytes with 512 frames and 2048
							// bytes per block gives 512 frames (2 bytes per sample, stereo).
							nbReadFrames += read * nbFrames / nbBytes;
						}
						isEndOfFile = endOfFile;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					// A failed read ends the file: the block is silence and nothing more is read.
					super.log(GraphErrorType.ServerError, Severity.Error, "Cannot read source: {0}", ex);
					Arrays.fill(data, (byte)0);
					isEndOfFile = true;
				}


				int src = 0;
				for (int dst = 0;  dst < nbSamples;  dst++) {
					int lowByte = data[src++];
					int highByte = data[src++];
					// Little-endian 16-bit: the low byte is masked, and the high byte's sign
					// extension keeps the value's sign; e.g. 0xFF, 0x7F gives 32767, or 1.0.
					int value = (lowByte & 0xFF) | (highByte << 8);

					samples[dst] = (float)value / Short.MAX_VALUE;
				}
		
			} else {
				Arrays.fill(samples, 0f);
			}

			try {
				// Blocks while the queue is full, so the reader never runs more than the queue
				// size ahead of playback.
				buffer.put(samples);
			} catch (InterruptedException ex) {
				return ;
			}
			cycleIndex = (cycleIndex + 1) % nbCycles;
		}
} catch (Exception ex) {
	ex.printStackTrace();
}
	}
}
