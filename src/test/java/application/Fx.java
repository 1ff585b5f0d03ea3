package application;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/** Runs the program on the FX thread as Main builds it, and drives it with mouse events. */
class Fx {
	static final List<MainPane> started = new ArrayList<MainPane>();

	static {
		// Starts the FX toolkit once for all tests. Implicit exit is off so that hiding every
		// stage does not stop it.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
		// Each run begins with no settings and no saved game left from an earlier run.
		deleteFiles();
	}

	static <T> T call(Callable<T> c) {
		CompletableFuture<T> f = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		try {
			// Blocks the test thread until the FX thread has run c, and rethrows c's exception
			// with its cause. It must not be called on the FX thread, which would then wait for
			// itself.
			return f.get();
		} catch (Exception e) {
			throw new RuntimeException(e.getCause());
		}
	}

	static void run(Runnable r) {
		call(() -> { r.run(); return null; });
	}

	static void waitFor(BooleanSupplier cond) {
		// Checks every 5 ms, each time on the FX thread, and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!call(cond::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		}
	}

	/** The program as Main starts it, after the spread of the cards. */
	static MainPane start() {
		MainPane M = call(() -> {
			Stage stage = new Stage();
			MainPane m = new MainPane("", stage);
			stage.show();
			return m;
		});
		started.add(M);
		// Ready once no timer runs and either New shows or a saved game is back in play.
		waitFor(() -> idle(M.G) && (M.newBtn.isVisible() || M.G.game_state == Game.PLAYING));
		return M;
	}

	/** A new game dealt from the New button, with automatic dump set as given. */
	static MainPane newGame(boolean autoDump) {
		MainPane M = start();
		// Set before New is pressed, so the deal already uses it.
		M.G.autoDump = autoDump;
		press(M.newBtn, MouseButton.PRIMARY, 1);
		waitFor(() -> idle(M.G) && M.G.game_state == Game.PLAYING);
		return M;
	}

	/** What quitGame runs after its question, and the end of the game. */
	static void giveUp(MainPane M) {
		run(() -> {
			// Stops the clock, then runs the end-of-game timer just as a loss would.
			M.G.eTimer.stop();
			M.G.game_state = Game.LOSS;
			M.G.goTimer.play();
		});
		waitFor(() -> M.G.game_state == Game.GAMEOVER && idle(M.G));
	}

	static boolean idle(Game G) {
		// Idle means every animation timer is stopped. eTimer is not among them.
		for (Timeline t : new Timeline[] { G.dealTimer, G.restartTimer, G.prevTimer, G.reservTimer, G.dumpTimer,
				G.goTimer, G.mTimer, G.moveTimer })
			if (t.getStatus() != Animation.Status.STOPPED)
				return false;
		return true;
	}

	/** Leaves no settings or saved game behind; the programs' own exit hooks write into target/. */
	static void cleanup() {
		run(() -> {
			for (MainPane m : started) {
				m.G.eTimer.stop();
				m.stage.hide();
				m.cDir = "target/";
			}
		});
		started.clear();
		deleteFiles();
	}

	static void deleteFiles() {
		new File(Game.cfgFileName).delete();
		new File(Game.gameFileName).delete();
	}

	static void mouse(Node n, EventType<MouseEvent> type, MouseButton b, int clicks, double x, double y) {
		run(() -> fire(n, type, b, clicks, x, y));
	}

	/** mouse, on the FX thread itself. */
	static void fire(Node n, EventType<MouseEvent> type, MouseButton b, int clicks, double x, double y) {
		Point2D p = n.localToScene(x, y);
		// The same point serves as scene and screen coordinates. Primary or secondary is down as b
		// says, with no modifier keys.
		n.fireEvent(new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), b, clicks, false, false, false,
				false, b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, false, null));
	}

	/** On the FX thread, in one go so that no timer step comes between: presses c, drags it by dy and lets go. */
	static boolean flick(Card c, double dy) {
		fire(c, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 1, 5, 5);
		fire(c, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 1, 5, 5 + dy);
		fire(c, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 1, 5, 5);
		// Returns true so it can serve as a waitFor condition: the flick fires on the first check
		// that finds the wanted card in flight.
		return true;
	}

	static void press(Node n, MouseButton b, int clicks) {
		mouse(n, MouseEvent.MOUSE_PRESSED, b, clicks, 5, 5);
	}

	/** Presses a card, drags it to (x, y) on the board, checks the markers with check, and lets go. */
	static void drag(Card c, double x, double y, Runnable check) {
		press(c, MouseButton.PRIMARY, 1);
		// The offset from the card's layout position to the target. The drag point is 5,5 inside
		// the card, as in press.
		double dx = x - call(c::getLayoutX), dy = y - call(c::getLayoutY);
		mouse(c, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 1, 5 + dx, 5 + dy);
		run(check);
		mouse(c, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 1, 5, 5);
		waitFor(() -> idle(c.G));
	}

	static void dragToColumn(Card c, int col) {
		// 40 below the top of the columns, within the place of column col.
		drag(c, c.B.mx[col], c.B.colY + 40, () -> {});
	}

	static Card card(MainPane M, String cval) {
		for (Card c : M.G.origdeck)
			if (c.cval.equals(cval))
				return c;
		throw new IllegalArgumentException(cval);
	}

	/** Sets up a position: takes a card from its pile and lays it on a column (0..3), the waste (P) or the stock (B). */
	static Card place(MainPane M, String cval, char heap, int col) {
		Game G = M.G;
		Card c = card(M, cval);
		run(() -> {
			G.bank.remove(c);
			G.preview.remove(c);
			G.reserv.remove(c);
			for (int i = 0; i < 4; i++) {
				G.dump.get(i).remove(c);
				// A column is never left empty: the stock's top card takes its place
				if (G.cols.get(i).remove(c) && G.cols.get(i).isEmpty()) {
					// The stock must hold a card here; an empty stock makes remove(-1) throw.
					Card b = G.bank.remove(G.bank.size() - 1);
					b.col = i;
					G.cardToColumn(b);
				}
			}
			if (heap == 'C') {
				c.col = col;
				G.cardToColumn(c);
			} else if (heap == 'P')
				G.cardToPreview(c);
			else
				G.cardToBank(c);
			// Sets the markers as they would be after a real move.
			G.checkAllColumns();
			G.checkPreview();
		});
		return c;
	}

	static String name(char suit, int value) {
		// Suit letter and a two-digit value: 'H' and 7 give "H07".
		return String.format("%c%02d", suit, value);
	}

	/** All piles, by card number: equal strings are equal positions. */
	static String piles(Game G) {
		// Card numbers rather than Card objects, so the positions of two separate programs can be
		// compared.
		return call(() -> "" + nrs(G.bank) + nrs(G.preview) + nrs(G.reserv) + nrs(G.cols.get(0)) + nrs(G.cols.get(1))
				+ nrs(G.cols.get(2)) + nrs(G.cols.get(3)) + nrs(G.dump.get(0)) + nrs(G.dump.get(1))
				+ nrs(G.dump.get(2)) + nrs(G.dump.get(3)));
	}

	private static List<Integer> nrs(List<Card> pile) {
		List<Integer> l = new ArrayList<Integer>();
		for (Card c : pile)
			l.add(c.nr);
		return l;
	}
}
