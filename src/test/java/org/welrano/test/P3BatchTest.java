/*
 * Writes two WAV files into a folder under a scratch directory, then runs P3Batch's main in a
 * separate JVM whose working directory is that scratch root. The test passes when that process
 * exits with status 0 within 90 seconds and has written a pitch-shifted output beside each input.
 */
package org.welrano.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.AudioTestUtils;

public class P3BatchTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** main run from a scratch directory holding the program's folder, as a new user would. */
	@Test
	public void rendersEveryR16FilePitchShiftedThenEnds() throws Exception {
		File dir = new File(scratch.getRoot(), "C:\\Users\\audiouser\\Desktop\\Audio\\Rainbow");
		assertTrue(dir.mkdir());
		AudioTestUtils.writeWav(new File(dir, "toneR16.wav"), AudioTestUtils.tones(44100, 2.0, 0.5, 440), 44100);
		AudioTestUtils.writeWav(new File(dir, "otherR16.wav"), AudioTestUtils.tones(44100, 0.5, 0.3, 300, 500), 44100);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child uses this JVM's own java binary and class path, and its merged output goes to
		// log.txt.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), P3Batch.class.getName())
				.directory(scratch.getRoot()).redirectErrorStream(true).redirectOutput(new File(scratch.getRoot(), "log.txt")).start();
		assertTrue("the program ends after the last file", process.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		float[] tone = AudioTestUtils.readWav(new File(dir, "toneRb16.wav"))[0];
		// The output must last two seconds, give or take one.
		assertEquals(88200, tone.length, 44100);
		// 440 Hz raised by 1.6 gives 704 Hz; the first second and the last 4096 frames are left
		// out of the measurement.
		assertEquals(704.0, AudioTestUtils.dominantFrequency(tone, 44100, tone.length - 4096, 500, 900, 44100), 2.0);
		assertTrue(AudioTestUtils.readWav(new File(dir, "otherRb16.wav"))[0].length > 0);
	}
}
