/*
 * Checks the sound player: a blocking play lasts as long as its clip and sets its gain, and sound
 * names that load nothing still let a new game deal.
 */
package application;

import static application.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.sound.sampled.FloatControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.scene.input.MouseButton;

class SoundPlayerTest {

	@AfterEach
	void tearDown() {
		cleanup();
	}

	@Test
	void aSoundPlaysToItsEndAtTheGivenGain() {
		MainPane M = start();
		SoundPlayer s = M.G.sound;
		long t0 = System.nanoTime();
		Thread t = s.play(Game.S_WIN, true, -16.5f);
		// The placeholder sounds last 0.3 s
		assertTrue(System.nanoTime() - t0 >= 300_000_000L);
		assertFalse(t.isAlive());
		// 6615 frames over 0.3 s is 22050 frames per second.
		assertEquals(6615, s.clip.getFrameLength());
		// Master gain is read back in decibels, within 0.1.
		assertEquals(-16.5f, ((FloatControl) s.clip.getControl(FloatControl.Type.MASTER_GAIN)).getValue(), 0.1);
	}

	@Test
	void missingSoundFilesDoNotStopTheGame() {
		MainPane M = start();
		String[] names = new String[10];
		Arrays.fill(names, "missing");
		M.G.sound = new SoundPlayer(M.slib, names);
		press(M.newBtn, MouseButton.PRIMARY, 1);
		// Reaching the playing state shows the deal ran despite the missing sounds.
		waitFor(() -> idle(M.G) && M.G.game_state == Game.PLAYING);
		assertEquals(34, M.G.bank.size());
	}
}
