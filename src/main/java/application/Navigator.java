package application;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

/**
 * Undo and redo: back to the start, back one move, set a mark, go to the mark, forward one move,
 * forward to the latest move.
 */
public class Navigator extends Pane {
	MainPane M;
	Game G;
	Texts T;
	Button resetBtn, backBtn, markBtn, gomarkBtn, forwardBtn, resumeBtn;

	public Navigator(MainPane m, Game g) {
		M = m;
		G = g;
		T = M.T;
		resetBtn = button("|<", 0, 58);
		backBtn = button("<", 1, 59);
		markBtn = button("M", 2, 60);
		gomarkBtn = button("->M", 3, 61);
		forwardBtn = button(">", 4, 62);
		resumeBtn = button(">|", 5, 63);
	}

	private Button button(String s, int i, int tip) {
		Button b = new Button(s);
		b.setPrefSize(46, 34);
		// Six buttons, each 46 wide and 50 apart: button i starts at x = 50 * i, leaving a 4-pixel
		// gap.
		b.relocate(i * 50, 0);
		// A click does not take the keyboard focus.
		b.setFocusTraversable(false);
		Tooltip.install(b, new Tooltip(T.get(tip)));
		b.setOnAction(navHandler);
		getChildren().add(b);
		return b;
	}

	// Each button only has something to do with a move behind or ahead of moveNr
	public void setButtons() {
		// moveNr -1 means no move lies behind; moveList.size() - 1 is the latest move.
		boolean behind = G.moveNr >= 0;
		boolean ahead = G.moveNr < G.moveList.size() - 1;
		resetBtn.setDisable(!behind);
		backBtn.setDisable(!behind);
		forwardBtn.setDisable(!ahead);
		resumeBtn.setDisable(!ahead);
		markBtn.setDisable(!behind);
		// Disabled with no mark, with a mark past the list, or with a mark at the current move.
		gomarkBtn.setDisable(G.markNr < 0 || G.markNr >= G.moveList.size() || G.markNr == G.moveNr);
	}

	EventHandler<ActionEvent> navHandler = new EventHandler<ActionEvent>() {
		public void handle(ActionEvent e) {
			// The buttons act only while a game is being played.
			if (G.game_state != Game.PLAYING)
				return;
			Object source = e.getSource();
			// A replayed move is not recorded again while navigating
			G.navigating = true;
			if (source == resetBtn)
				G.undoAllMoves();
			else if (source == backBtn)
				G.undoMove();
			else if (source == markBtn)
				G.markNr = G.moveNr;
			else if (source == gomarkBtn)
				G.returnMark();
			else if (source == forwardBtn)
				G.redoMove();
			else if (source == resumeBtn)
				G.redoAllMoves();
			G.navigating = false;
			// The checks of checkAll, without its moves: marks the cards that can move now
			G.B.clearMarkers();
			G.checkAllColumns();
			G.checkPreview();
			G.checkReserv();
			G.checkDump();
			setButtons();
		}
	};
}
