/*
 * Builds an About window owned by the main stage: a bold name row across both grid columns,
 * caption and value rows for the version and the Java version, and a help button that calls
 * showHelp. The captions are set once when it is built, while setup must run before each showing
 * to fill the two values.
 */
package application;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * About: the program's name, its version and the Java version, and a button to the help.
 */
public class DialogAbout extends Stage {
	MainPane M;
	Texts T;
	Label label1, label2a, label2b, version, java;
	Button helpBtn;

	public DialogAbout(MainPane m) {
		M = m;
		T = M.T;
		initOwner(M.stage);
		setTitle("CanfieldFX");
		GridPane grid = new GridPane();
		grid.setPadding(new Insets(20));
		grid.setHgap(20);
		grid.setVgap(10);

		label1 = new Label("CanfieldFX");
		label1.setFont(Font.font(null, FontWeight.BOLD, 22));
		grid.add(label1, 0, 0, 2, 1);
		label2a = new Label(T.get(41));
		version = new Label();
		grid.addRow(1, label2a, version);
		label2b = new Label(T.get(42));
		java = new Label();
		grid.addRow(2, label2b, java);
		helpBtn = new Button(T.get(43));
		helpBtn.setOnAction(e -> M.showHelp());
		grid.add(helpBtn, 1, 3);
		setScene(new Scene(grid));
	}

	/**
	 * The values come from Game's static fields and are read at each showing, not when the window
	 * is built.
	 */
	public void setup() {
		version.setText(Game.VERSION + ", " + Game.DATE);
		java.setText(Game.jv);
	}
}
