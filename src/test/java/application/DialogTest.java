/*
 * Drives the statistics, about and settings windows through the Fx helpers, which run each step on
 * the FX thread and wait until the card animations stop. Each test starts a program, acts through
 * presses or fire calls, and checks labels, game fields and images. cleanup after each test hides
 * the windows and deletes the settings and saved-game files, so one test leaves no state for the
 * next.
 */
package application;

import static application.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;

class DialogTest {

	@AfterEach
	void tearDown() {
		cleanup();
	}

	@Test
	void statisticsShowEachLossAndReset() {
		MainPane M = newGame(false);
		giveUp(M);
		DialogStat d = M.statDlg;
		assertTrue(d.isShowing());
		assertEquals("0", d.a1Val.getText());
		assertEquals("1", d.a2Val.getText());
		assertEquals("1", d.s2Val.getText());
		// The current streak counts losses as negative: one loss reads -1, two read -2.
		assertEquals("-1", d.s3Val.getText());
		assertEquals("0", d.h3Val.getText());
		// One hollow mark, for the one lost game.
		assertEquals("\u25CB", d.trend.getText());
		assertTrue(d.result.getText().startsWith(M.T.get(69)));

		// The same dialog instance is reused, so after the second game its labels count both
		// losses.
		press(M.newBtn, MouseButton.PRIMARY, 1);
		waitFor(() -> idle(M.G) && M.G.game_state == Game.PLAYING);
		giveUp(M);
		assertEquals("2", d.a2Val.getText());
		assertEquals("2", d.s2Val.getText());
		assertEquals("-2", d.s3Val.getText());
		assertEquals("\u25CB\u25CB", d.trend.getText());

		// Reset zeroes the game's counters at once and redraws the open dialog.
		run(d.resetBtn::fire);
		assertEquals(0, M.G.losses);
		assertEquals("", M.G.wlTrend);
		// The Statistics button shows them, without a game just ended
		press(M.statBtn, MouseButton.PRIMARY, 1);
		assertEquals("0", d.a2Val.getText());
		assertEquals("0", d.s2Val.getText());
		assertEquals("0", d.s3Val.getText());
		assertEquals("", d.trend.getText());
		assertEquals("", d.result.getText());
	}

	@Test
	void aboutShowsTheVersionsAndItsHelpButtonTheHelpOfTheLanguage() {
		MainPane M = start();
		press(M.aboutBtn, MouseButton.PRIMARY, 1);
		DialogAbout a = M.aboutDlg;
		assertTrue(a.isShowing());
		assertEquals(Game.VERSION + ", " + Game.DATE, a.version.getText());
		// The Java label is expected to hold the running JVM's java.version property.
		assertEquals(System.getProperty("java.version"), a.java.getText());
		run(a.helpBtn::fire);
		assertTrue(M.help.isShowing());
		assertTrue(M.help.text.getText().contains("The foundations"));
		// After the switch to Swedish the help button must bring up the Swedish text.
		run(() -> M.B.changeLang(1));
		assertEquals("CanfieldFX Hjälp", M.help.getTitle());
		run(a.helpBtn::fire);
		assertTrue(M.help.text.getText().contains("Högarna"));
	}

	static String tip(Node n) {
		// Reads the tooltip that Tooltip.install left in the node's properties under this key.
		return ((Tooltip) n.getProperties().get("javafx.scene.control.Tooltip")).getText();
	}

	@Test
	void theLanguageChangesTheTextsAndTheQuitButton() {
		MainPane M = start();
		press(M.settingsBtn, MouseButton.PRIMARY, 1);
		DialogSettings d = M.settingsDlg;
		run(() -> {
			// Index 1 selects Swedish, which OK then applies through changeLang.
			d.langBox.getSelectionModel().select(1);
			d.okBtn.fire();
		});
		assertEquals(1, M.G.lang);
		assertEquals("Spel nr", M.scorePanel.txt1.getText());
		assertEquals("Nytt spel", tip(M.newBtn));
		assertEquals("Ett drag bakåt", tip(M.navPanel.backBtn));
		// quitImg holds one quit image per language, chosen by the language index.
		assertSame(M.quitImg[1], M.quitBtn.getImage());
		run(() -> M.B.changeLang(0));
		assertEquals("Game no.", M.scorePanel.txt1.getText());
		assertEquals("New game", tip(M.newBtn));
		assertSame(M.quitImg[0], M.quitBtn.getImage());
	}

	@Test
	void settingsChangeTheTableAndPersist() throws Exception {
		MainPane M = newGame(true);
		Game G = M.G;
		press(M.settingsBtn, MouseButton.PRIMARY, 1);
		DialogSettings d = M.settingsDlg;
		assertTrue(d.isShowing());
		assertEquals("deck_01", d.deckBox.getValue());
		// Whichever of backgrounds 0 and 1 is not current, so that the change shows.
		int other = G.bgnr == 0 ? 1 : 0;
		String bg = M.bgImage.getImage().getUrl();
		run(() -> {
			d.deckBox.setValue("deck_02");
			d.backBox.setValue("B01");
			d.bgGroup.getToggles().get(other).setSelected(true);
			d.prevBox.setValue(1);
			d.dumpCb.setSelected(false);
			d.okBtn.fire();
		});
		assertFalse(d.isShowing());
		Card up = G.reserv.get(G.reserv.size() - 1);
		assertTrue(up.getImage().getUrl().endsWith("res/deck_02/" + up.cval + ".png"));
		assertTrue(G.bank.get(0).getImage().getUrl().endsWith("res/backs/B01.png"));
		assertNotEquals(bg, M.bgImage.getImage().getUrl());
		// With automatic dump now off, the Dump button must be visible.
		assertTrue(M.B.btnDump.isVisible());
		int n = G.preview.size();
		press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		// With one card a turn, a press on the stock adds exactly one card to the waste.
		assertEquals(n + 1, G.preview.size());

		// Cancel changes nothing
		press(M.settingsBtn, MouseButton.PRIMARY, 1);
		run(() -> {
			d.deckBox.setValue("deck_01");
			d.cancelBtn.fire();
		});
		assertEquals("deck_02", G.deckName);

		// Writes the settings so that the next program started reads them.
		run(G::writeConfig);
		MainPane M2 = start();
		assertEquals("deck_02", M2.G.deckName);
		assertEquals("B01", M2.G.backName);
		assertEquals(1, M2.G.nPrev);
		assertFalse(M2.G.autoDump);
		assertEquals(other, M2.G.bgnr);
		assertEquals(M.bgImage.getImage().getUrl(), M2.bgImage.getImage().getUrl());

		// A file that an earlier version wrote, without the trend line, or cut short
		Path cfg = Paths.get(Game.cfgFileName);
		List<String> lines = Files.readAllLines(cfg);
		// Drops the last line of the settings file; the other values still load and the trend
		// falls back to empty.
		Files.write(cfg, lines.subList(0, lines.size() - 1));
		MainPane M3 = start();
		assertEquals(1, M3.G.nPrev);
		press(M3.statBtn, MouseButton.PRIMARY, 1);
		assertEquals("", M3.statDlg.trend.getText());
		// A file of a single line, which alone is read as the language.
		Files.write(cfg, Arrays.asList("1"));
		assertEquals(1, start().G.lang);
	}
}
