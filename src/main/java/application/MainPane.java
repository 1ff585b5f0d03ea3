/*
 * Builds and runs the main window of a card game: it finds the resource folders next to the
 * running code, sizes the stage, lays out the icon bar, board, navigator, message line, score
 * panel and video view, then loads saved state and deals. Every clickable node carries an id, and
 * one mouse-press handler routes clicks by that id. The right button runs debug and display
 * actions, and the left button runs game actions. The size fields (sceneW, sceneH, diffW, scoreX,
 * navX, scoreY) are shared state that resizeWindow recomputes whenever a resize listener fires or
 * resetWinSize runs. At the end of a game, gameOver records the result, sets GAMEOVER, plays a
 * clip and opens the statistics dialog.
 */
package application;

import java.awt.Point;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * The pane is itself the scene root, and Game and BoardPane receive it so they can call back into
 * it.
 */
public class MainPane extends Pane {
	Stage stage;
	Scene scene;
	Pane root;
	String cDir, glib, bglib, vlib, slib, hlib;  // Class directory, graphics lib, background lib, video lib, sound lib, help lib
	Game G;
	BoardPane B;
	Texts T = new Texts();
	
	Point wPos = new Point(100, 100);
	double sceneW = 1225, sceneH = 835;                    // Actual scene sizes
	double minScW = 755, minScH = 665;                     // Minimum scene sizes
	double maxScW = 1500, maxScH = 1000;                   // Maximum scene sizes
	/**
	 * The stage is the scene plus a fixed frame allowance of 16 by 39, so 1225 by 835 gives a
	 * stage of 1241 by 874; resetWinSize subtracts the same amounts.
	 */
	double stageW = sceneW + 16, stageH = sceneH + 39;     // Actual stage sizes

	double minStW = minScW + 16, minStH = minScH + 39;
	double maxStW = maxScW + 16, maxStH = maxScH + 39;
	/**
	 * Extra scene space above the minimum; the starting values match the default size, since 1225
	 * - 755 = 470 and 835 - 665 = 170.
	 */
	double diffW = 470, diffH = 170; 
		
	int iconsHeight = 74;
	/**
	 * scoreY follows the scene height (835 - 160 = 675); a scoreX of exactly 20 marks the score
	 * panel as parked on the left.
	 */
	double navX = 480, scoreX = 470, scoreY = (sceneH - 160);
	Pane iconPanel;
	ImageView newBtn, quitBtn, statBtn, settingsBtn, aboutBtn, exitBtn;
	/**
	 * Indexed by G.lang, so the language value must be 0 or 1.
	 */
	Image[] quitImg = new Image[2];     // Alternate quit images for the quit button
	Navigator navPanel;
	ScorePanel scorePanel;
	Label message;
	ImageView logo;

	/**
	 * The dialogs are created on first use and reused afterwards; each show call runs setup again
	 * to refresh the content.
	 */
	DialogStat statDlg = null; // allow only one instance
	DialogSettings settingsDlg = null; // allow only one instance
	DialogAbout aboutDlg = null; // allow only one instance

	Cursor hand = Cursor.HAND;
	Cursor nohand = Cursor.DEFAULT;

	String loss_choice = " ";
	Color bgColor = Color.web("#c0c0c0");
	Color toolColor = Color.web("#e0e0e0");
	Color textColor = Color.web("#505050");
	Color textBgColor = Color.web("#f0f0f0");
	Font textFont = Font.font("Trebuchet MS", FontWeight.NORMAL, 14);

	Image bgi;
	ImageView bgImage = new ImageView();
	String[] bgThumbs;
	ArrayList<Image> bgList = new ArrayList<Image>();   // Temporary list of thumbnails
	
	HelpWindow help;
	
	Boolean videoSw = false;
	MediaPlayer mediaPlayer;
	MediaView mediaView;
	Media video;
	String[] winClips, loseClips;
	/**
	 * viw and vil are the indices of the last win and loss clips; vt alternates the clip type for
	 * score-panel clicks.
	 */
	int viw = 0, vil = 0, vt = 1, verr;   // video indices and toggle
	
	boolean testSw = false;

	// Constructor
	public MainPane(String arg, Stage ps) {
		// arg must be non-null, because equals is called on it.
		if (arg.equals("TEST")) {
			testSw = true;
			System.out.println("arg[0]: " + arg);
		}
		stage = ps;
		// Any failure in init is only printed, which can leave the pane partly built.
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void init() throws Exception {
		root = this;
		this.setStyle("-fx-background-color: #808080;");

		String s = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Only a backslash is searched for; if none is found, li is -1, cDir is empty and the res
		// paths become relative to the working directory.
		int li = s.lastIndexOf("\\");
		cDir = s.substring(0, li + 1);
		// glib carries the file: prefix because it is used as an Image URL; the other folders are
		// plain paths read through File.
		glib = "file:" + cDir + "res/images/";
		bglib = cDir + "res/bg/";
		vlib = cDir + "res/video/";
		slib = cDir + "res/sounds/";
		hlib = cDir + "res/help/";

		// Game must exist before the stage is configured, because resizeSw and lang are read
		// below.
		G = new Game(this);

		scene = new Scene(this, sceneW, sceneH);
		scene.getStylesheets().add(this.getClass().getResource("application.css").toExternalForm());
		stage.setScene(scene);

		stage.setMinWidth(minStW);
		stage.setMinHeight(minStH);
		stage.setMaxWidth(maxStW);
		stage.setMaxHeight(maxStH);
		stage.setResizable(G.resizeSw);
		// Resize listeners are attached only when the stage is resizable; otherwise the layout
		// stays at its initial positions.
		if (G.resizeSw) {
			scene.widthProperty().addListener(widthListener);
			scene.heightProperty().addListener(heightListener);
		}
		stage.setX(wPos.x);
		stage.setY(wPos.y);

		// Must run before setBgImage, which indexes into bgThumbs.
		getBackgrounds(); // Get a list of background options

		bgImage.relocate(0, 0);
		bgImage.setId("BG");
		bgImage.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		getChildren().add(bgImage);
		setBgImage();

		iconPanel = new Pane();
		iconPanel.setPrefSize(sceneW, iconsHeight);
		iconPanel.relocate(0, 0);
		getChildren().add(iconPanel);

		newBtn = new ImageView(new Image(glib + "btnnew.png"));
		newBtn.relocate(20, 11);
		newBtn.setId("NEW");
		Tooltip.install(newBtn, new Tooltip(T.get(0)));
		newBtn.setCursor(hand);
		newBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		// New and Quit sit at almost the same spot and both start hidden; newGame shows Quit and
		// hides New.
		newBtn.setVisible(false);
		iconPanel.getChildren().add(newBtn);

		quitImg[0] = new Image(glib + "btnquitE.png");
		quitImg[1] = new Image(glib + "btnquitS.png");
		
		quitBtn = new ImageView(quitImg[G.lang]);
		quitBtn.relocate(20, 13);
		quitBtn.setId("QUIT");
		Tooltip.install(quitBtn, new Tooltip(T.get(1)));
		quitBtn.setCursor(hand);
		quitBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		quitBtn.setVisible(false);
		iconPanel.getChildren().add(quitBtn);

		statBtn = new ImageView(new Image(glib + "btnstat.png"));
		// Right-aligned icons are offset from sceneW; resizeWindow repeats exactly these offsets.
		statBtn.relocate(sceneW - 340, 14);
		statBtn.setId("STAT");
		Tooltip.install(statBtn, new Tooltip(T.get(2)));
		statBtn.setCursor(hand);
		statBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(statBtn);

		settingsBtn = new ImageView(new Image(glib + "btnsettings.png"));
		settingsBtn.relocate(sceneW - 275, 13);
		settingsBtn.setId("SETTINGS");
		Tooltip.install(settingsBtn, new Tooltip(T.get(3)));
		settingsBtn.setCursor(hand);
		settingsBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(settingsBtn);

		aboutBtn = new ImageView(new Image(glib + "btnhelp.png"));
		aboutBtn.relocate(sceneW - 210, 13);
		aboutBtn.setId("ABOUT");
		Tooltip.install(aboutBtn, new Tooltip(T.get(4)));
		aboutBtn.setCursor(hand);
		aboutBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(aboutBtn);

		exitBtn = new ImageView(new Image(glib + "btnexit.png"));
		exitBtn.relocate(sceneW - 80, 13);
		exitBtn.setId("EXIT");
		Tooltip.install(exitBtn, new Tooltip(T.get(5)));
		exitBtn.setCursor(hand);
		exitBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(exitBtn);

		logo = new ImageView(new Image(glib + "name.png"));
		logo.relocate(sceneW - 230, sceneH - 120);
		getChildren().add(logo);

		B = new BoardPane(this);
		B.relocate(0, iconsHeight);
		getChildren().add(B);
		// Links the board back into Game only after BoardPane is constructed.
		G.B = B;

		navPanel = new Navigator(this, G);
		navPanel.relocate(navX, 20);
		navPanel.setVisible(false);
		iconPanel.getChildren().add(navPanel);

		message = new Label();
		message.setPrefSize(sceneW - 260, 25);
		message.relocate(10, sceneH - 35);
		message.setStyle("-fx-border-color: black");
		// The second setStyle appends to the first, so both the border and the background apply.
		message.setStyle(message.getStyle() + "; -fx-background-color: white");
		message.setFont(textFont);
		message.setPadding(new Insets(0, 0, 0, 10));
		getChildren().add(message);

		scorePanel = new ScorePanel(this);
		scorePanel.relocate(scoreX, scoreY);
		Tooltip.install(scorePanel, new Tooltip(T.get(99)));
		scorePanel.setId("SCORE");
		scorePanel.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		getChildren().add(scorePanel);

		mediaView = new MediaView();
		// The video sits 22 by 15 inside the score panel; movePanel and resizeWindow keep the same
		// offset.
		mediaView.relocate(scoreX + 22, scoreY + 15);
		mediaView.setVisible(false);
		mediaView.setId("VIDEO");
		mediaView.setCursor(hand);
		mediaView.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		getChildren().add(mediaView);

		File f = new File(vlib);
		winClips = f.list(new WinFilter());
		if (winClips != null && winClips.length > 0)
			viw = G.rn.nextInt(winClips.length);
		loseClips = f.list(new LoseFilter());
		if (loseClips != null && loseClips.length > 0)
			vil = G.rn.nextInt(loseClips.length);

		// Runs only after every control exists, because loading saved settings can touch the UI.
		G.checkSaved(); // Load saved stats and settings

		B.spreadCards(true);
		// The welcome text appears only when no saved game is being resumed.
		if (!G.restart)
			showMessage(T.get(7));
	}

	public class BgFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Matches thumbnail names such as tbg3.jpg; setBgImage drops the leading t to load the
			// full image, here bg3.jpg.
			return name.matches("tbg[0-9]*.jpg");
		}
	}

	public class WinFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Exactly two digits are required, as in win07.mp4.
			return name.matches("win[0-9]{2}.mp4");
		}
	}

	public class LoseFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.matches("lose[0-9]{2}.mp4");
		}
	}

	/**
	 * Fills bgThumbs with the matching names and loads each thumbnail into bgList. Loading stops
	 * at the first image that fails, so bgList can be shorter than bgThumbs. The settings
	 * selection newbgnr indexes into bgThumbs.
	 */
	public void getBackgrounds() {
		File f = new File(bglib);
		bgThumbs = f.list(new BgFilter());
		// bgThumbs is null when the folder cannot be listed, so the background folder has to
		// exist.
		for (int i = 0; i < bgThumbs.length; i++) {
			String tbName = "file:" + bglib + bgThumbs[i];
			Image ibgt = new Image(tbName);
			if (ibgt.isError()) {
				break; // Files not found, no image in place
			}
			bgList.add(ibgt);
		}
	}

	// Set background image to newbgnr setting from the Settings Dialog
	public void setBgImage() {
		// Loads an image only when the selection differs from the current one.
		if (G.newbgnr == G.bgnr)
			return; // No change
		// With three thumbnails, a newbgnr of 5 fails the check (5 > 2) and becomes 0.
		if (G.newbgnr > bgThumbs.length - 1)
			G.newbgnr = 0; // Out of range, fall back to the first background
		String sbg = bgThumbs[G.newbgnr].substring(1);
		bgi = new Image("file:" + bglib + sbg);
		bgImage.setImage(bgi);
		bgImage.setVisible(true);
		// Recorded only after a successful swap, so the next call with the same value returns
		// early.
		G.bgnr = G.newbgnr;
	}

	public void noMoves() {
		G.playSound(Game.S_ATTENTION, false);
	}

	/**
	 * Ends a finished game: it updates the score, picks a sound and message from the final state,
	 * records the result, marks the game over, clears the UI, and finally shows the clip, the
	 * statistics and the card collection.
	 */
	public void gameOver() {
		String id = "";
		G.updateScore();

		switch (G.game_state) {
		case Game.LOSS:
			id = "L";
			// nextInt(100)+1 ranges from 1 to 100, so 80 of the 100 values give the plain loss
			// sound and the rest give the alternate one.
			if (G.rn.nextInt(100) + 1 <= 80) {
				G.playSound(Game.S_LOSS, false);
				showMessage(T.get(9));
			} else {
				G.playSound(Game.S_LOSSMORE, false);
				showMessage(T.get(10));
			}
			break;
		case Game.WIN:
			id = "W";
			G.playSound(Game.S_WIN, false);
			showMessage(T.get(8));
			break;
		default:
			break;
		}

		G.recordState();  // Record Win or Loss for the statistics
		// GAMEOVER marks the game as finished and recorded; gameExit then exits without asking,
		// since it only asks while PLAYING.
		G.game_state = Game.GAMEOVER;

		navPanel.setVisible(false);

		// Clears all four dValues labels from the board so no stale values stay visible after the
		// game.
		for (int i = 0; i < 4; i++) {
			B.dValues[i].setVisible(false);
			B.dValues[i].setText("");
		}

		fadeComplete(id);
		G.collectCards();
	}

	/**
	 * Plays a clip and opens the statistics dialog for the result. It then replaces the game-over
	 * message with a follow-up text; any id other than W or L leaves the message unchanged.
	 */
	public void fadeComplete(String id) {
		showVideo(id);
		showStat(true, id);    // Shows the score just achieved

		switch (id) {
		case "W":
			showMessage(T.get(11));
			break;
		case "L":
			showMessage(T.get(12));
			break;
		}
	}

	/**
	 * The help window is created once, and setup runs on each show so the current language is
	 * applied.
	 */
	public void showHelp() {
		if (help == null)
			help = new HelpWindow(this);
		help.setup(G.lang);
		help.show();
	}
	
	public void showMessage(String s) {
		if (message != null) // readConfig runs before the label is made
			message.setText(s);
	}

	public void newGame() {
		newBtn.setVisible(false);
		quitBtn.setVisible(true);
		G.initGame();
	}

	/**
	 * After the user confirms, the game timer stops and the state is forced to LOSS. It then
	 * starts goTimer rather than calling gameOver directly. Cancelling or closing the alert
	 * changes nothing.
	 */
	public void quitGame() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setContentText(T.get(13)); // lang
		// Places the alert at a fixed offset from the window's top-left corner.
		alert.setX(stage.getX() + 475);
		alert.setY(stage.getY() + 335);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			G.eTimer.stop();
			G.game_state = Game.LOSS; // Force game over as a loss
			G.goTimer.play();
		}
	}

	// game over == true, otherwise show, not computing
	public void showStat(boolean gameOver, String id) {
		if (statDlg == null)
			statDlg = new DialogStat(this);
		statDlg.setup(gameOver, id);
		statDlg.show();
	}

	private void showSettings() {
		if (settingsDlg == null)
			settingsDlg = new DialogSettings(this);
		settingsDlg.setup();
		settingsDlg.show();
	}

	private void showAbout() {
		if (aboutDlg == null)
			aboutDlg = new DialogAbout(this);
		aboutDlg.setup();
		aboutDlg.show();
	}

	/**
	 * When no game is in progress, the settings are written and the program exits at once. During
	 * play the score is updated first, and then Yes saves the game, No exits without saving it,
	 * and Cancel or closing the dialog returns to play.
	 */
	public void gameExit() {
		if (G.game_state != Game.PLAYING) {    // not running
			G.writeConfig();
			System.exit(0);
		}

		G.updateScore();

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setHeaderText(T.get(14));
		alert.setTitle(T.get(15));
		alert.setContentText(T.get(16));
		alert.setX(stage.getX() + 475);
		alert.setY(stage.getY() + 335);

		ButtonType yesButton = new ButtonType(T.get(17), ButtonBar.ButtonData.YES);
		ButtonType noButton = new ButtonType(T.get(18), ButtonBar.ButtonData.NO);
		ButtonType cancelButton = new ButtonType(T.get(19), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(yesButton, noButton, cancelButton);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()) {
			if (result.get() == yesButton) {
				G.eTimer.stop();
				G.saveGame();
				G.writeConfig();
				System.exit(0);
			} else if (result.get() == noButton) {
				G.writeConfig();
				System.exit(0);
			}
		}
	}

	/**
	 * Toggles the score panel between the left edge and a position derived from diffW; with the
	 * default diffW of 470 that is 470/2.04 + 240, about 470.4.
	 */
	public void movePanel() {
		if (scoreX == 20) {
			scoreX = diffW / 2.04 + 240;
		} else
			scoreX = 20;
		scorePanel.relocate(scoreX, scoreY);
		mediaView.relocate(scoreX + 22, scoreY + 15);
	}

	/**
	 * Plays a win or loss clip from vlib, and nothing happens unless both clip lists are
	 * non-empty. A click during playback only stops the clip. The id " " alternates the type, and
	 * since vt starts at 1, the first such call plays a win clip.
	 */
	public void showVideo(String id) {
		String name = vlib;
		if (winClips == null || loseClips == null || winClips.length == 0 || loseClips.length == 0) {
			System.out.println("No videos");
			return;
		}
		if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) { //stop
			mediaPlayer.stop();
			return;
		}
		if (id.equals(" ")) {
			if (vt == 0) { // toggle Debug
				vt = 1;
				id = "L";
			} else {
				vt = 0;
				id = "W";
			}
		}
		if (id.equals("W")) {
			// The index advances before use and wraps, so with three win clips it cycles 0, 1, 2,
			// 0.
			viw++;
			if (viw >= winClips.length)
				viw = 0;
			name += winClips[viw];
		} else {
			vil++;
			if (vil >= loseClips.length)
				vil = 0;
			name += loseClips[vil];
		}
		try {
			File vfile = new File(name);
			String url = vfile.toURI().toURL().toString();
			video = new Media(url);
		} catch (Exception e) {
			System.err.println(e.toString());
			return; // No clip to play
		}
		mediaPlayer = new MediaPlayer(video);
		mediaPlayer.setAutoPlay(true);
		// The clip repeats up to five times; videoHandler tears it down once the count reaches 5
		// or the player stops.
		mediaPlayer.setCycleCount(5);
		mediaPlayer.setOnError(videoError);
		mediaPlayer.setOnStopped(videoHandler);
		mediaPlayer.setOnEndOfMedia(videoHandler);
		mediaView.setVisible(true);
		mediaView.setMediaPlayer(mediaPlayer);
		mediaView.toFront(); // Move video window in front of other objects

		return;
	}

	/**
	 * Runs on the media thread when playback fails, and only prints the error type.
	 */
	Runnable videoError = new Runnable() {
		@Override public void run() {
			MediaException mex = mediaPlayer.getError();
			System.out.println(String.format("%d Video error: %s ", verr, mex.getType().toString()));
		}
	};

	/**
	 * Runs on stop and at end of media. It hides the view and disposes of the player only when it
	 * has stopped or finished all five cycles, and clearing mediaPlayer makes the next showVideo
	 * build a fresh one.
	 */
	Runnable videoHandler = new Runnable() {
		@Override public void run() {
			if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED|| mediaPlayer.getCurrentCount() == 5) {
				mediaView.setVisible(false);
				mediaPlayer.dispose();
				mediaPlayer = null;
			}
		}
	};

	/**
	 * Restores the default stage size and derives the scene size by removing the frame allowance
	 * (1241 - 16 = 1225), then relays out.
	 */
	public void resetWinSize() {
		stage.setWidth(stageW);
		stage.setHeight(stageH);
		sceneW = stageW - 16;
		sceneH = stageH - 39;
		resizeWindow();
	}

	/**
	 * Recomputes every size-dependent position from sceneW and sceneH. For example, a sceneW of
	 * 1000 gives diffW = 245, navX = 245/1.96 + 130 = 255 and, unless the panel is parked at 20,
	 * scoreX = 245/2.04 + 240, about 360.1.
	 */
	private void resizeWindow() {	
		diffW = sceneW - minScW;
		diffH = sceneH - minScH;
		bgImage.setFitWidth(sceneW);
		bgImage.setFitHeight(sceneH);
		statBtn.relocate(sceneW - 340, 14);
		settingsBtn.relocate(sceneW - 275, 13);
		aboutBtn.relocate(sceneW - 210, 13);
		exitBtn.relocate(sceneW - 80, 13);
		logo.relocate(sceneW - 230, sceneH - 120);
		message.setPrefSize(sceneW - 260, 25);
		message.relocate(10, sceneH - 35);
		
		if (scoreX != 20) {
			scoreX = diffW / 2.04 + 240;
		}
		scoreY = sceneH - 160;
		scorePanel.relocate(scoreX, scoreY);
		mediaView.relocate(scoreX + 22, scoreY + 15);
		navX = diffW / 1.96 + 130;
		navPanel.relocate(navX, 20);
		B.resizeBoard();
	}

	/**
	 * Right-click actions run first and return before the testsw check, so the debug and display
	 * actions still work in test mode.
	 */
	EventHandler<MouseEvent> pressedHandler = new EventHandler<MouseEvent>() {
		public void handle(MouseEvent e) {
			Node source = (Node) e.getSource();
			String id = source.getId();

			if (e.getButton() == MouseButton.SECONDARY) { // Right-click: debug and display actions
				switch (id) {
				case "STAT": // Test
					G.testFunc1();
					break;

				case "ABOUT": // Debug
					G.listMoves();
					break;

				case "BG":
					// Right-pressing the background sends it behind everything, and right-pressing
					// Exit brings it back in front.
					bgImage.toBack();
					break;
				case "EXIT":
					bgImage.toFront(); // Show bgImage
					break;
				case "SCORE":
					movePanel();
					break;
				default:
					break;
				}
				return;
			}

			if (G.testsw)
				return;

			switch (id) {

			case "NEW":
				newGame();
				break;

			case "QUIT":
				quitGame();
				break;

			case "STAT":
				showStat(false, " ");
				break;

			case "FLIP": 
				G.flipBank();
				break;
				
			case "DUMP": 
				G.sendToDump();
				break;

			case "SETTINGS":
				showSettings();
				break;

			case "ABOUT":
				showAbout();
				break;

			case "EXIT":
				gameExit();
				break;

			case "SCORE":
				showVideo(" ");
				break;
				
			case "VIDEO":
				// Stopping fires onStopped, so videoHandler hides the view and disposes of the
				// player.
				mediaPlayer.stop();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Sends the background behind the other nodes on a secondary-button release over it; other ids
	 * and the primary button are ignored.
	 */
	EventHandler<MouseEvent> releasedHandler = new EventHandler<MouseEvent>() {
		public void handle(MouseEvent e) {
			Node source = (Node) e.getSource();
			String id = source.getId();
			if (e.getButton() == MouseButton.SECONDARY) {
				switch (id) {
				case "BG":
					bgImage.toBack();
					break; // Hide bgImage
				}
				return;
			}
		}
	};

	ChangeListener<Number> widthListener = new ChangeListener<Number>() { // widthProperty
		@Override
		public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
			// Reads the width from the scene instead of the event value, then relays out
			// everything, since the icons and panels all depend on both dimensions.
			sceneW = scene.getWidth();
			resizeWindow();
		}
	};

	ChangeListener<Number> heightListener = new ChangeListener<Number>() { // heightProperty
		@Override
		public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
			// Works the same way as the width listener, but for the height.
			sceneH = scene.getHeight();
			resizeWindow();
		}
	};
} // MainPane
