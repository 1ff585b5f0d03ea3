/*
 * Shows the running statistics in a two-column grid whose rows are laid out by the header, line
 * and value helpers through the shared row counter. setup copies the game's counters into the
 * value labels, draws the trend and, after a finished game, a result line; the reset handler
 * zeroes the counters and redraws in place.
 */
package application;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * The statistics: games won and lost, streaks, scores and the trend of recent results.
 */
public class DialogStat extends Stage {
	MainPane M;
	Game G;
	Texts T;
	Label lblA, lblS, lblH, lblT;                                  // Headers
	Label a1Label, a2Label, s1Label, s2Label, s3Label, h1Label, h2Label, h3Label;
	Label a1Val, a2Val, s1Val, s2Val, s3Val, h1Val, h2Val, h3Val, trend, result;
	Button resetBtn;
	GridPane grid = new GridPane();
	/**
	 * Next free grid row: header and value advance it and line does not, so each line call must be
	 * followed by value to share its row.
	 */
	int row = 0;

	public DialogStat(MainPane m) {
		M = m;
		G = M.G;
		T = M.T;
		initOwner(M.stage);
		setTitle(T.get(2));
		grid.setPadding(new Insets(15));
		grid.setHgap(20);
		grid.setVgap(4);

		lblA = header(T.get(44));
		a1Label = line(T.get(45));
		a1Val = value();
		a2Label = line(T.get(46));
		a2Val = value();
		lblS = header(T.get(47));
		s1Label = line(T.get(48));
		s1Val = value();
		s2Label = line(T.get(49));
		s2Val = value();
		s3Label = line(T.get(50));
		s3Val = value();
		lblH = header(T.get(51));
		h1Label = line(T.get(52));
		h1Val = value();
		h2Label = line(T.get(53));
		h2Val = value();
		h3Label = line(T.get(54));
		h3Val = value();
		lblT = header(T.get(55));
		trend = new Label();
		// The trend marks span both columns on a row of their own.
		grid.add(trend, 0, row++, 2, 1);
		// An empty bold row kept for the result of a game just ended.
		result = header("");
		resetBtn = new Button(T.get(56));
		resetBtn.setOnAction(resetHandler);
		grid.add(resetBtn, 1, row++);
		setScene(new Scene(grid));
	}

	private Label header(String s) {
		Label l = new Label(s);
		l.setFont(Font.font(null, FontWeight.BOLD, 14));
		l.setPadding(new Insets(8, 0, 0, 0));
		grid.add(l, 0, row++, 2, 1);
		return l;
	}

	private Label line(String s) {
		Label l = new Label(s);
		grid.add(l, 0, row);
		return l;
	}

	private Label value() {
		Label l = new Label();
		grid.add(l, 1, row++);
		return l;
	}

	// Shows the statistics; after a game (gameOver) also the game just ended, won or lost by id
	public void setup(boolean gameOver, String id) {
		a1Val.setText(Integer.toString(G.wins));
		a2Val.setText(Integer.toString(G.losses));
		s1Val.setText(Integer.toString(G.winStreak));
		s2Val.setText(Integer.toString(G.lossStreak));
		s3Val.setText(Integer.toString(G.currStreak));
		h1Val.setText(Integer.toString(G.lastScore));
		h2Val.setText(Integer.toString(G.highScore));
		int games = G.wins + G.losses;
		// Win percentage rounded down by integer division: 2 wins and 1 loss give 200 / 3 = 66;
		// with no games it shows 0 instead of dividing by zero.
		h3Val.setText(Integer.toString(games == 0 ? 0 : G.wins * 100 / games));
		// One mark a result, oldest first: a filled one for a win
		trend.setText(G.wlTrend.replace('1', '\u25CF').replace('0', '\u25CB'));
		String s = "";
		if (gameOver) {
			// Id W picks the won caption and any other id the lost one; the high-score note is
			// added only on a win.
			s = T.get(id.equals("W") ? 68 : 69) + " " + G.lastScore;
			if (G.newHigh && id.equals("W"))
				s += ". " + T.get(70);
		}
		result.setText(s);
	}

	EventHandler<ActionEvent> resetHandler = new EventHandler<ActionEvent>() {
		public void handle(ActionEvent e) {
			G.wins = 0;
			G.losses = 0;
			G.winStreak = 0;
			G.lossStreak = 0;
			G.currStreak = 0;
			G.lastScore = 0;
			G.highScore = 0;
			G.wlTrend = "";
			// With gameOver false the id is not read and the result line is cleared.
			setup(false, " ");
		}
	};
}
