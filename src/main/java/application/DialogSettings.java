/*
 * Builds a settings window over the main stage whose controls are created once, refreshed by setup
 * before each showing and applied by okHandler. The background toggles carry their list index as
 * user data, and the deck and back lists are read from the res folder on disk. setup copies the
 * game's current values and the captions of the current language into the controls. OK writes each
 * value back, calling the board or main pane only where a value changed, then closes; Cancel only
 * closes, and the next setup overwrites whatever was left in the controls.
 */
package application;

import java.io.File;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The settings: OK applies the changed ones, Cancel changes nothing.
 */
public class DialogSettings extends Stage {
	MainPane M;
	Game G;
	BoardPane B;
	Texts T;
	Label langLabel = new Label(), volLabel = new Label(), bgLabel = new Label();
	Label prevLabel = new Label(), deckLabel = new Label(), backLabel = new Label();
	ChoiceBox<String> langBox = new ChoiceBox<String>();
	CheckBox soundCb = new CheckBox(), markCb = new CheckBox(), dumpCb = new CheckBox(), resizeCb = new CheckBox();
	/**
	 * A gain range of -40 to 6 with a start value of -16.5, which setup replaces with the saved
	 * volume.
	 */
	Slider volSlider = new Slider(-40, 6, -16.5);
	ToggleGroup bgGroup = new ToggleGroup();
	ChoiceBox<Integer> prevBox = new ChoiceBox<Integer>();
	ChoiceBox<String> deckBox = new ChoiceBox<String>(), backBox = new ChoiceBox<String>();
	Button winSizeBtn = new Button(), okBtn = new Button(), cancelBtn = new Button();

	public DialogSettings(MainPane m) {
		M = m;
		G = M.G;
		B = M.B;
		T = M.T;
		initOwner(M.stage);
		GridPane grid = new GridPane();
		grid.setPadding(new Insets(15));
		grid.setHgap(15);
		grid.setVgap(10);

		HBox bgBox = new HBox(6);
		for (int i = 0; i < M.bgList.size(); i++) {
			ToggleButton tb = new ToggleButton(null, new ImageView(M.bgList.get(i)));
			// okHandler writes this index to newbgnr, so the toggle order must stay the order of
			// bgList.
			tb.setUserData(i);
			tb.setToggleGroup(bgGroup);
			bgBox.getChildren().add(tb);
		}
		// The two stock-turn counts on offer; setup selects the saved one.
		prevBox.getItems().addAll(1, 3);
		// Card decks are the folders res/deck_*, card backs the files res/backs/*.png
		String[] decks = new File(M.cDir + "res").list((dir, name) -> name.startsWith("deck_"));
		Arrays.sort(decks);
		deckBox.getItems().addAll(decks);
		String[] backs = new File(M.cDir + "res/backs").list((dir, name) -> name.endsWith(".png"));
		Arrays.sort(backs);
		// Strips the four-character .png suffix, so B01.png is listed as B01, the form kept in
		// backName.
		for (String s : backs)
			backBox.getItems().add(s.substring(0, s.length() - 4));

		grid.addRow(0, langLabel, langBox);
		grid.addRow(1, soundCb, new HBox(8, volLabel, volSlider));
		grid.addRow(2, bgLabel, bgBox);
		grid.addRow(3, markCb);
		grid.addRow(4, prevLabel, prevBox);
		grid.addRow(5, dumpCb);
		grid.addRow(6, resizeCb, winSizeBtn);
		grid.addRow(7, deckLabel, deckBox);
		grid.addRow(8, backLabel, backBox);
		grid.addRow(9, okBtn, cancelBtn);

		winSizeBtn.setOnAction(e -> M.resetWinSize());
		okBtn.setOnAction(okHandler);
		cancelBtn.setOnAction(e -> close());
		setScene(new Scene(grid));
	}

	// Shows the current values, in the current language
	public void setup() {
		setTitle(T.get(3));
		langLabel.setText(T.get(23));
		soundCb.setText(T.get(24));
		volLabel.setText(T.get(25));
		bgLabel.setText(T.get(26));
		markCb.setText(T.get(27));
		prevLabel.setText(T.get(28));
		dumpCb.setText(T.get(29));
		resizeCb.setText(T.get(30));
		winSizeBtn.setText(T.get(31));
		deckLabel.setText(T.get(32));
		backLabel.setText(T.get(33));
		okBtn.setText(T.get(34));
		cancelBtn.setText(T.get(19));
		// The items are replaced on each call so that the language names follow the current
		// language, and only then is the saved language selected.
		langBox.getItems().setAll(T.get(36), T.get(37));

		langBox.getSelectionModel().select(G.lang);
		soundCb.setSelected(G.soundsw);
		volSlider.setValue(G.volume);
		// Selects only the toggle whose index equals bgnr; a bgnr outside the list leaves none
		// selected.
		for (int i = 0; i < bgGroup.getToggles().size(); i++)
			bgGroup.getToggles().get(i).setSelected(i == G.bgnr);
		markCb.setSelected(G.mark1sw);
		prevBox.setValue(G.nPrev);
		dumpCb.setSelected(G.autoDump);
		resizeCb.setSelected(G.resizeSw);
		deckBox.setValue(G.deckName);
		backBox.setValue(G.backName);
	}

	EventHandler<ActionEvent> okHandler = new EventHandler<ActionEvent>() {
		public void handle(ActionEvent e) {
			int l = langBox.getSelectionModel().getSelectedIndex();
			// The language is applied through changeLang only when a different index was chosen.
			if (l != G.lang)
				B.changeLang(l);
			G.soundsw = soundCb.isSelected();
			G.volume = (float) volSlider.getValue();
			// A ToggleButton can be clicked off, leaving the group empty; the background is then
			// left as it was.
			if (bgGroup.getSelectedToggle() != null) {
				G.newbgnr = (Integer) bgGroup.getSelectedToggle().getUserData();
				M.setBgImage();
			}
			G.mark1sw = markCb.isSelected();
			// The Integer is unboxed for the compare; the preview is rearranged only when the
			// count changed.
			if (prevBox.getValue() != G.nPrev) {
				G.nPrev = prevBox.getValue();
				B.adjustPreview('A');
			}
			G.autoDump = dumpCb.isSelected();
			// The Dump button is shown exactly when automatic dump is off.
			B.btnDump.setVisible(!G.autoDump);
			// Acting only on a change keeps each size listener from being added twice or removed
			// when absent on repeated OKs.
			if (resizeCb.isSelected() != G.resizeSw) {
				G.resizeSw = resizeCb.isSelected();
				M.stage.setResizable(G.resizeSw);
				// The window is laid out again on a resize only while it is resizable
				if (G.resizeSw) {
					M.scene.widthProperty().addListener(M.widthListener);
					M.scene.heightProperty().addListener(M.heightListener);
				} else {
					M.scene.widthProperty().removeListener(M.widthListener);
					M.scene.heightProperty().removeListener(M.heightListener);
				}
			}
			// Compared by name, so the card images are reloaded only for a new choice.
			if (!deckBox.getValue().equals(G.deckName))
				B.changeDeck(deckBox.getValue());
			if (!backBox.getValue().equals(G.backName))
				B.changeBack(backBox.getValue());
			close();
		}
	};
}
