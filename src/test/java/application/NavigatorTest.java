package application;

import static application.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;

class NavigatorTest {

	@AfterEach
	void tearDown() {
		cleanup();
	}

	@Test
	void eachButtonBringsBackThePositionRecordedAtItsMove() {
		MainPane M = newGame(false);
		Game G = M.G;
		Navigator N = M.navPanel;
		// The ace of hearts lies in the waste when the waste is turned back
		place(M, "H01", 'B', 0);
		Card c0 = G.cols.get(0).get(0);
		// Column 1 gets the card one higher than c0 in the other colour, so c0 can be dragged onto
		// it. The value wraps, so a 13 gives 1.
		place(M, name(c0.color == 'R' ? 'S' : 'D', c0.value % 13 + 1), 'C', 1);
		Map<Integer, String> at = new HashMap<Integer, String>();
		at.put(-1, piles(G));
		// Turn the bank over one card at a time and record the piles after each move, keyed by
		// move number.
		while (G.bank.size() > 0) {
			press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
			waitFor(() -> idle(G));
			at.put(G.moveNr, piles(G));
		}
		press(M.B.bFlip, MouseButton.PRIMARY, 1);
		int flip = G.moveNr;
		at.put(flip, piles(G));
		press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		at.put(G.moveNr, piles(G));
		// A move to a column, and the reserve's refill of the emptied column with it
		dragToColumn(c0, 1);
		assertTrue(G.cols.get(1).contains(c0));
		int latest = G.moveNr;
		at.put(latest, piles(G));

		click(N.backBtn, G, at);
		// One step back undoes the drag together with its refill, so it lands one move after the
		// flip.
		assertEquals(flip + 1, G.moveNr);
		click(N.forwardBtn, G, at);
		assertEquals(latest, G.moveNr);
		click(N.resetBtn, G, at);
		// -1 is the position before any move, recorded before the bank was turned.
		assertEquals(-1, G.moveNr);
		assertTrue(N.backBtn.isDisabled());
		assertFalse(N.forwardBtn.isDisabled());
		click(N.resumeBtn, G, at);
		assertEquals(latest, G.moveNr);
		assertTrue(N.forwardBtn.isDisabled());
		click(N.backBtn, G, at);
		click(N.backBtn, G, at);
		click(N.markBtn, G, at);
		click(N.resetBtn, G, at);
		click(N.gomarkBtn, G, at);
		assertEquals(flip, G.moveNr);
		// Going back to a mark dumps what it can, so the Dump button first leaves nothing to dump
		int before;
		// Repeat until a press adds no move.
		do {
			before = G.moveNr;
			press(M.B.btnDump, MouseButton.PRIMARY, 1);
			waitFor(() -> idle(G));
		} while (G.moveNr != before);
		at.put(before, piles(G));
		click(N.markBtn, G, at);
		// A new move after the mark drops the moves ahead, and "->M" goes back to the mark
		press(G.bank.get(G.bank.size() - 1), MouseButton.PRIMARY, 1);
		waitFor(() -> idle(G));
		at.put(G.moveNr, piles(G));
		// The new move dropped the moves that lay ahead, so there is nothing to go forward to.
		assertTrue(N.forwardBtn.isDisabled());
		click(N.gomarkBtn, G, at);
		assertEquals(before, G.moveNr);
	}

	private void click(Button b, Game G, Map<Integer, String> at) {
		assertFalse(b.isDisabled());
		run(b::fire);
		// A move number that was never recorded gives null here, so the check fails.
		assertEquals(at.get(G.moveNr), piles(G));
		// Each of the 52 cards in exactly one pile
		Set<Card> all = new HashSet<Card>(G.bank);
		all.addAll(G.preview);
		all.addAll(G.reserv);
		// The set drops duplicates and n does not, so both equal to 52 means no card sits twice.
		int n = G.bank.size() + G.preview.size() + G.reserv.size();
		for (int i = 0; i < 4; i++) {
			all.addAll(G.cols.get(i));
			all.addAll(G.dump.get(i));
			n += G.cols.get(i).size() + G.dump.get(i).size();
		}
		assertEquals(52, all.size());
		assertEquals(52, n);
	}
}
