package application;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/**
 * Plays the game's sounds, <dir><name>.wav, each on a thread of its own.
 */
public class SoundPlayer {
	String dir;
	String[] names;   // File name for each sound number
	Clip clip;        // The clip last opened

	public SoundPlayer(String dir, String[] names) {
		this.dir = dir;
		this.names = names;
	}

	// volume is a gain in dB; with wait true it returns once the sound has ended
	public Thread play(int type, boolean wait, float volume) {
		// Each sound gets its own thread, so one sound can play over another.
		Thread t = new Thread(() -> playClip(type, volume));
		t.start();
		if (wait) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The sound itself goes on playing on its thread.
				Thread.currentThread().interrupt();
			}
		}
		return t;
	}

	private void playClip(int type, float volume) {
		File f = new File(dir + names[type] + ".wav");
		// The stream and the clip are both closed when playClip returns, which is only after the
		// sound has stopped.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(f); Clip c = AudioSystem.getClip()) {
			CountDownLatch done = new CountDownLatch(1);
			c.addLineListener(e -> {
				// STOP comes when the clip ends or is stopped. Only then does await return and the
				// clip get closed.
				if (e.getType() == LineEvent.Type.STOP)
					done.countDown();
			});
			c.open(in);
			FloatControl gain = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
			// Clamped to the line's range, because FloatControl.setValue throws outside it.
			gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), volume)));
			clip = c;
			c.start();
			done.await();
		} catch (Exception e) {
			System.out.println("Sound " + f + ": " + e);
		}
	}
}
