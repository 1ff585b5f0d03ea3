/*
 * Shows a read-only, wrapped help text in a 560 by 480 window; setup reloads it for a language.
 */
package application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * The help text of a language, read from res/help/helpE.txt or helpS.txt.
 */
public class HelpWindow extends Stage {
	MainPane M;
	TextArea text = new TextArea();

	public HelpWindow(MainPane m) {
		M = m;
		setTitle("CanfieldFX " + M.T.get(43));
		text.setEditable(false);
		text.setWrapText(true);
		setScene(new Scene(text, 560, 480));
	}

	public void setup(int lang) {
		// Language 0 picks E and 1 picks S, so language 1 reads helpS.txt.
		Path p = Path.of(M.hlib + "help" + "ES".charAt(lang) + ".txt");
		try {
			text.setText(Files.readString(p));
		} catch (IOException e) {
			System.out.println("Cannot read " + p);
		}
	}
}
