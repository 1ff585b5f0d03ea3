/*
 * Plays games through simulated mouse presses and drags and checks the piles, scores, messages and
 * windows after each step. place builds positions by moving named cards such as H07 between piles,
 * and waitFor with idle holds each check until every card animation has stopped. The tests cover
 * the opening spread, the deal, stock and waste, drops on columns and foundations, the reserve, a
 * win, a give-up, saving and restoring a game, resizing, the clip and the right-click peek.
 */
package application;

import static application.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class GameTest {

	@AfterEach
	void tearDown() {
		cleanup();
	}

	@Test
	void startSpreadsTheCardsFaceDownAndShowsNew() {
		MainPane M = start();
		Game G = M.G;
		BoardPane B = M.B;
		assertEquals(52, G.origdeck.size());
		for (int i = 0; i < 52; i++) {
			Card c = G.origdeck.get(i);
			assertFalse(c.turned);
			// The cards lie 10 pixels apart from spreadX: card 5 is at spreadX + 50.
			assertEquals(B.spreadX + 10 * i, c.getLayoutX(), 0.01);
		}
		// An arc: the middle card is the highest
		assertTrue(G.origdeck.get(26).getLayoutY() < G.origdeck.get(0).getLayoutY());
		assertTrue(G.origdeck.get(26).getLayoutY() < G.origdeck.get(51).getLayoutY());
		assertTrue(M.newBtn.isVisible());
		assertEquals(M.T.get(7), M.message.getText());
	}

	@Test
	void newGameDealsColumnsReserveAndFoundationBase() {
		MainPane M = newGame(false);
		Game G = M.G;
		for (int i = 0; i < 4; i++)
			assertEquals(1, G.cols.get(i).size());
		assertEquals(13, G.reserv.size());
		// Only the reserve's top card, index 12, is face up.
		for (int i = 0; i < 13; i++)
			assertEquals(i == 12, G.reserv.get(i).turned);
		// The 52 cards split as 4 column cards, 13 reserve, 34 stock and the one foundation base.
		assertEquals(34, G.bank.size());
		Card base = null;
		for (int i = 0; i < 4; i++)
			if (G.dump.get(i).size() > 0)
				base = G.dump.get(i).get(0);
		assertEquals(51, G.cardsLeft);
		for (int i = 0; i < 4; i++) {
			assertEquals(G.cardname[base.value], M.B.dValues[i].getText());
			// The base card's suit already waits for the next value, a King wrapping to 1, while
			// the other foundations wait for the base value itself.
			assertEquals(i == base.si ? base.value % 13 + 1 : base.value, G.dumpValue[i]);
		}
		assertFalse(M.newBtn.isVisible());
		assertTrue(M.quitBtn.isVisible());
		assertTrue(M.navPanel.isVisible());
		// The score panel: game number, score, and a running time
		assertEquals(Integer.toString(G.gamenr), M.scorePanel.gamenr.getText());
		// 1020 is the 1000 a new game starts from plus the 20 a foundation card earns, here for
		// the base card.
		assertEquals(1020, G.score);
		assertEquals(Integer.toString(G.score), M.scorePanel.score.getText());
		// The clock is shown as minutes and seconds, so this waits for two seconds of play.
		waitFor(() -> M.scorePanel.time.getText().equals("0:02"));
	}

	@Test
	void stockTurnsThreeOrOneAndFlipTurnsTheWasteBack() {
		MainPane M = newGame(false);
		Game G = M.G;
		// Index 33 is the stock's top card; a press turns three to the waste and leaves 31.
		press(G.bank.get(33), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		assertEquals(3, G.preview.size());
		assertEquals(31, G.bank.size());
		assertTrue(G.preview.get(2).turned);
		// One at a time, the whole waste lies on the waste's place, clear of the stock
		G.nPrev = 1;
		// With one card a turn, presses 4 to 12 each add a single card.
		for (int i = 4; i <= 12; i++) {
			press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
			waitFor(() -> idle(G));
			assertEquals(i, G.preview.size());
		}
		// The waste is stacked at prevX, not fanned out.
		for (Card c : G.preview)
			assertEquals(M.B.prevX, c.getLayoutX(), 0.01);
		// With the stock empty the flip button turns the waste back over
		G.nPrev = 3;
		// Turns the rest of the stock three at a time until all 34 cards lie on the waste.
		while (G.bank.size() > 0) {
			press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
			waitFor(() -> idle(G));
		}
		Card top = G.preview.get(33);
		press(M.B.bFlip, MouseButton.PRIMARY, 1);
		assertEquals(0, G.preview.size());
		assertEquals(34, G.bank.size());
		// Turning back reverses the order: the waste's top card becomes the bottom of the stock.
		assertSame(top, G.bank.get(0));
		for (Card c : G.bank)
			assertFalse(c.turned);
	}

	@Test
	void dragsToColumnsFollowValueAndColour() {
		MainPane M = newGame(false);
		Game G = M.G;
		BoardPane B = M.B;
		place(M, "S08", 'C', 0);
		Card h7 = place(M, "H07", 'P', 0);
		// A red 7 on a black 8: during the drag the column's marker shows and the drop is allowed.
		drag(h7, B.mx[0], B.colY + 40, () -> assertTrue(B.cMarkers[0].isVisible() && B.droppable[0]));
		assertSame(h7, G.cols.get(0).get(G.cols.get(0).size() - 1));
		assertEquals('C', h7.heap);
		assertFalse(G.preview.contains(h7));

		// A refused drop puts the card back, with a message
		place(M, "D06", 'C', 1);
		Card c5 = place(M, "C05", 'P', 0);
		double x = c5.getLayoutX(), y = c5.getLayoutY();
		// C05 is not one value below H07, so the drop is refused.
		dragToColumn(c5, 0);
		assertTrue(G.preview.contains(c5));
		// The card is back at its old place, within one pixel.
		assertEquals(x, c5.getLayoutX(), 1);
		assertEquals(y, c5.getLayoutY(), 1);
		assertEquals(M.T.get(22), M.message.getText());

		// A King on an Ace; a run of cards moves with the card it is dragged by
		place(M, "D01", 'C', 2);
		Card k = place(M, "S13", 'P', 0);
		// Values wrap, so a King may go on an Ace.
		dragToColumn(k, 2);
		assertSame(k, G.cols.get(2).get(G.cols.get(2).size() - 1));
		place(M, "C09", 'C', 3);
		Card s8 = card(M, "S08");
		place(M, "D09", 'C', 3);
		// S08 is dragged from under H07 onto the red 9 and carries H07 with it.
		dragToColumn(s8, 3);
		int n = G.cols.get(3).size();
		assertSame(s8, G.cols.get(3).get(n - 2));
		assertSame(h7, G.cols.get(3).get(n - 1));
		assertFalse(G.cols.get(0).contains(h7));
	}

	@Test
	void foundationsTakeTheNextValueOfTheirSuit() {
		MainPane M = newGame(false);
		Game G = M.G;
		BoardPane B = M.B;
		// By drag: 20 points a card
		Card h = place(M, name('H', G.dumpValue[0]), 'P', 0);
		int score = G.score;
		// Dropped at the foundations' place, colX and bankY, with marker 0 shown during the drag.
		drag(h, B.colX, B.bankY, () -> assertTrue(B.dMarkers[0].isVisible()));
		assertTrue(G.dump.get(0).contains(h));
		assertEquals(h.value % 13 + 1, G.dumpValue[0]);
		assertEquals(50, G.cardsLeft);
		assertEquals(Integer.toString(score + 20), M.scorePanel.score.getText());
		assertEquals("50", M.scorePanel.left.getText());

		// The Dump button, shown with automatic dump off
		Card s = place(M, name('S', G.dumpValue[1]), 'C', 1);
		assertTrue(B.btnDump.isVisible());
		press(B.btnDump, MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		assertTrue(G.dump.get(1).contains(s));

		// A King, then an Ace, by double-click
		G.dumpValue[3] = 13;
		Card k = place(M, "D13", 'P', 0);
		press(k, MouseButton.PRIMARY, 2);
		waitFor(() -> idle(G));
		assertEquals(1, G.dumpValue[3]);
		Card a = place(M, "D01", 'P', 0);
		press(a, MouseButton.PRIMARY, 2);
		waitFor(() -> idle(G));
		assertEquals(2, G.dumpValue[3]);
		assertSame(a, G.dump.get(3).get(G.dump.get(3).size() - 1));

		// Automatic dump after a click on the stock
		G.autoDump = true;
		Card c = place(M, name('C', G.dumpValue[2]), 'C', 2);
		press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
		// With automatic dump on, the club on column 2 flies to foundation 2 after a stock click.
		waitFor(() -> idle(G) && G.dump.get(2).contains(c));

		// A wrong drop while a card flies there: what its automatic dump sends follows that card
		Card d8 = place(M, "D08", 'C', 0);
		G.dumpValue[2] = 7;
		G.dumpValue[3] = 2;
		Card c7 = place(M, "C07", 'C', 2);
		Card d2 = place(M, "D02", 'P', 0);
		place(M, "C08", 'B', 0); // so that C07 stays the top of its foundation
		// The double-click sends D02 on its way to foundation 3.
		press(d2, MouseButton.PRIMARY, 2);
		// While D02 flies, C07 is flicked 1005 pixels up, a drop that cannot land; flick returns
		// true so the wait ends once it has run.
		waitFor(() -> G.dCard == d2 && flick(c7, -1005));
		G.autoDump = false;
		// A card pressed and dragged in flight can be dragged on from its foundation
		waitFor(() -> G.dCard == c7 && flick(c7, 50));
		waitFor(() -> idle(G));
		// In the end D02 lies on foundation 3 and C07 on foundation 2.
		assertTrue(G.dump.get(3).contains(d2));
		assertTrue(G.dump.get(2).contains(c7));
		// A foundation's top card can be dragged back onto a column: a black 7 on the red 8.
		dragToColumn(c7, 0);
		assertSame(d8, G.cols.get(0).get(G.cols.get(0).size() - 2));
		assertSame(c7, G.cols.get(0).get(G.cols.get(0).size() - 1));
	}

	@Test
	void doubleClickDumpsOnlyTheTopCardOfAPile() {
		MainPane M = newGame(false);
		Game G = M.G;
		Card h = place(M, name('H', G.dumpValue[0]), 'C', 0);
		// A club laid over h on its column, C12 when h is the King.
		Card top = place(M, G.dumpValue[0] == 13 ? "C12" : "C13", 'C', 0);
		press(h, MouseButton.PRIMARY, 2);
		waitFor(() -> idle(G));
		// Covered, h stays on its column and the move is refused with a message.
		assertTrue(G.cols.get(0).contains(h));
		assertEquals(M.T.get(22), M.message.getText());
		// Moving the covering card to the stock leaves h on top.
		place(M, top.cval, 'B', 0);
		press(h, MouseButton.PRIMARY, 2);
		waitFor(() -> idle(G));
		assertTrue(G.dump.get(0).contains(h));
	}

	@Test
	void reserveRefillsAnEmptiedColumn() {
		MainPane M = newGame(false);
		Game G = M.G;
		Card c0 = G.cols.get(0).get(0);
		// A card of the other colour one value higher, the Ace for a King, so that c0 may go on
		// it.
		place(M, name(c0.color == 'R' ? 'S' : 'H', c0.value % 13 + 1), 'C', 1);
		// The card laid on column 1 may have come from the reserve
		int n = G.reserv.size();
		Card r = G.reserv.get(n - 1);
		// Moving c0 empties column 0, which then takes the reserve's top card.
		dragToColumn(c0, 1);
		assertEquals(1, G.cols.get(0).size());
		assertSame(r, G.cols.get(0).get(0));
		assertEquals(n - 1, G.reserv.size());
		// The next reserve card is turned face up.
		assertTrue(G.reserv.get(n - 2).turned);
	}

	@Test
	void theLastCardOnTheFoundationsWinsTheGame() {
		MainPane M = newGame(false);
		Game G = M.G;
		Card last = place(M, "H05", 'P', 0);
		// Sends every card but last that is not yet on a foundation there, leaving one card to
		// play.
		run(() -> {
			for (Card c : G.origdeck)
				if (c != last && c.heap != 'D') {
					G.bank.remove(c);
					G.reserv.remove(c);
					G.cols.get(0).remove(c); G.cols.get(1).remove(c); G.cols.get(2).remove(c); G.cols.get(3).remove(c);
					G.cardToDump(c);
				}
			// Hearts wait for 5, so H05 is the last card.
			G.dumpValue[0] = 5;
			G.cardsLeft = 1;
		});
		press(last, MouseButton.PRIMARY, 2);
		waitFor(() -> G.game_state == Game.GAMEOVER);
		assertEquals(1, G.wins);
		assertEquals(1, G.currStreak);
		assertEquals(1, G.winStreak);
		assertEquals(G.score, G.highScore);
		// The win must have added points to the 1000 start.
		assertTrue(G.score > 1000);
		assertTrue(M.statDlg.isShowing());
		assertEquals(M.T.get(11), M.message.getText());
		assertTrue(M.mediaView.isVisible());
		// Then the cards are gathered and New shows again
		waitFor(() -> idle(G));
		assertTrue(M.newBtn.isVisible());
		assertFalse(M.quitBtn.isVisible());
	}

	@Test
	void aGiveUpGathersTheCardsAndTheNextGameStartsAfresh() {
		MainPane M = newGame(false);
		Game G = M.G;
		press(G.bank.get(33), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		// A running time that the next game must clear.
		run(() -> G.elapsedTime = 50);
		giveUp(M);
		assertEquals(1, G.losses);
		assertTrue(M.newBtn.isVisible());
		assertFalse(M.quitBtn.isVisible());
		for (Card c : G.origdeck) {
			assertFalse(c.turned);
			assertEquals(M.B.bankX, c.getLayoutX(), 0.01);
		}
		press(M.newBtn, MouseButton.PRIMARY, 1);
		// Both are reset as soon as New is pressed, before the deal is done.
		assertEquals(0, G.elapsedTime);
		assertEquals(1000, G.score);
		waitFor(() -> idle(G) && G.game_state == Game.PLAYING);
		// No move of the last game is ahead in the navigator
		assertTrue(M.navPanel.forwardBtn.isDisabled());
	}

	@Test
	void aSavedGameIsRestoredAtTheNextStart() {
		MainPane M = newGame(false);
		Game G = M.G;
		press(G.bank.get(33), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		// The piles as a string of card numbers, to compare with the restored game.
		String piles = piles(G);
		int moves = G.moveList.size(), score = G.score;
		// What the Yes answer of the exit question runs
		run(() -> {
			G.eTimer.stop();
			G.saveGame();
			G.writeConfig();
		});
		assertTrue(new File(Game.gameFileName).exists());

		MainPane M2 = start();
		Game G2 = M2.G;
		waitFor(() -> idle(G2) && G2.game_state == Game.PLAYING);
		// The restored game has the same cards in the same order on each pile.
		assertEquals(piles, piles(G2));
		assertEquals(G.gamenr, G2.gamenr);
		assertEquals(moves, G2.moveList.size());
		assertEquals(score, G2.score);
		assertEquals(Integer.toString(score), M2.scorePanel.score.getText());
		assertEquals(Integer.toString(G.cardsLeft), M2.scorePanel.left.getText());
		// Face-up states come back too: the waste's top card and only the reserve's top card.
		assertTrue(G2.preview.get(2).turned);
		assertTrue(G2.reserv.get(12).turned);
		assertFalse(G2.reserv.get(11).turned);
		// The saved-game file is removed once it has been loaded.
		assertFalse(new File(Game.gameFileName).exists());
	}

	@Test
	void aWiderWindowLaysTheColumnsOutAgain() {
		MainPane M = newGame(false);
		double x = M.B.mx[3];
		// 200 pixels wider: column 3 must move by more than 50, and the cards follow the new
		// places.
		run(() -> M.stage.setWidth(M.stage.getWidth() + 200));
		waitFor(() -> M.B.mx[3] > x + 50);
		assertEquals(M.B.mx[3], M.G.cols.get(3).get(0).getLayoutX(), 0.01);
		assertEquals(M.B.mx[0], M.G.cols.get(0).get(0).getLayoutX(), 0.01);
	}

	@Test
	void aClickOnTheScorePanelPlaysAClipAndAClickOnItStopsIt() {
		MainPane M = start();
		press(M.scorePanel, MouseButton.PRIMARY, 1);
		assertTrue(M.mediaView.isVisible());
		waitFor(() -> M.mediaPlayer.getStatus() == javafx.scene.media.MediaPlayer.Status.PLAYING);
		press(M.mediaView, MouseButton.PRIMARY, 1);
		waitFor(() -> !M.mediaView.isVisible());
		// A right-click moves the panel to the other side
		double x = M.scorePanel.getLayoutX();
		press(M.scorePanel, MouseButton.SECONDARY, 1);
		// A right-click moves the panel, so its x changes.
		assertNotEquals(x, M.scorePanel.getLayoutX());
	}

	@Test
	void aRightClickShowsACardAndPeeksUnderItsBack() {
		MainPane M = newGame(false);
		Card c = M.G.reserv.get(5);
		// A right-click on a face-down reserve card names it in the message and shows its face
		// until the button is released.
		press(c, MouseButton.SECONDARY, 1);
		assertTrue(M.message.getText().contains(c.cval));
		assertTrue(c.turned);
		mouse(c, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 1, 5, 5);
		assertFalse(c.turned);
	}
}
