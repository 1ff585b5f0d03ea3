/*
 * Draws a fixed 204 by 120 panel with four captions at x 15 and their values at x 110, rows 25
 * pixels apart. setScore and setTime refresh separate labels, so a clock tick touches only the
 * time.
 */
package application;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * Game number, score, time and cards left; a clip plays over it (MainPane.showVideo).
 */
public class ScorePanel extends Pane {
	MainPane M;
	Game G;
	Texts T;
	Label txt1, txt2, txt3, txt4;        // Captions
	Label gamenr, score, time, left;     // Values

	public ScorePanel(MainPane m) {
		M = m;
		G = M.G;
		T = M.T;
		setPrefSize(204, 120);
		setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #505050;");

		txt1 = label(T.get(64), 15, 15);
		txt2 = label(T.get(65), 15, 40);
		txt3 = label(T.get(66), 15, 65);
		txt4 = label(T.get(67), 15, 90);
		gamenr = label("", 110, 15);
		score = label("", 110, 40);
		time = label("", 110, 65);
		left = label("", 110, 90);
	}

	private Label label(String s, double x, double y) {
		Label l = new Label(s);
		l.setFont(M.textFont);
		l.setTextFill(M.textColor);
		l.relocate(x, y);
		getChildren().add(l);
		return l;
	}

	public void setScore() {
		score.setText(Integer.toString(G.score));
		left.setText(Integer.toString(G.cardsLeft));
	}

	public void setTime() {
		// The count is read as whole seconds: 125 shows as 2:05.
		time.setText(String.format("%d:%02d", G.elapsedTime / 60, G.elapsedTime % 60));
	}
}
