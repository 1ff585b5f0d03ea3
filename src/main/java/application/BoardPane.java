package application;

import java.util.ArrayList;

import javafx.scene.Cursor;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Board view for the card game: owns the placeholders, markers, dump labels and the 52 Card nodes,
 * and repositions them whenever the scene size changes.
 */
public class BoardPane extends Pane {
	MainPane M;
	Game G;
	Texts T;

	/**
	 * Position fields start with fixed values, but setCoords overwrites them before any node is
	 * placed, so the initial values only matter if setCoords is skipped.
	 */
	double bWidth, bHeight; // Bredd och höjd av spelplan (beräknas i setCoords)
	double bankX = 180, bankY = 90; // Bankens x, y koordinater
	double prevX = 320, prevdX = 17, resdY = 18; // Previewens och reservens x, y koordinater
	double colX = 600, colY = 240; // Kolumnernas x, y koordinater
	double dX = 120, defdY = 25; // ... kolumn horisontellt och vertikeltavstånd
	/**
	 * mx holds each column's x; coldY holds each column's current vertical card spacing, which
	 * starts at defdY and shrinks when a column grows.
	 */
	double[] mx = new double[4], coldY = new double[4]; // ... och avstånd för aktuella kolumner
	// x, y position (högst upp till vänster) för 52 kort vid Spread
	double spreadX = 320, spreadY = 400;
	double cardSpace; // Utrymmet som finns tillgängligt för korten i kolumnerna
	ImageView bPlacer, bFlip; // Bankens placeholder och image för flip button
	ImageView pPlacer, rPlacer, dPlacers[] = new ImageView[4], cPlacers[] = new ImageView[4];
	ImageView btnDump; // "Dump" button
	ImageView dSuits[] = new ImageView[4]; // Tomma dump placers med suit-bilder
	Text dValues[] = new Text[4]; // Plats för text = aktuellt högsta värde i respektive dump
	ImageView cMarkers[] = new ImageView[4], dMarkers[] = new ImageView[4], pMarker = new ImageView(), rMarker = new ImageView();

	Image picon1, picon2, micon1, micon2; // Card placeholder och marker images
	/**
	 * Filled by setTargets and reset by clearMarkers; index is the column number 0..3.
	 */
	boolean droppable[] = new boolean[4]; // Kolumner där aktuellt kort kan släppas
	int repaint_flag = 0;

	ArrayList<Card> dealHeap;
	boolean faceup;
	int dealcol;
	boolean dealing;

	Font font32 = Font.font("Bookman Old Style", FontWeight.BOLD, 32);
	Cursor hand = Cursor.HAND;

	public BoardPane(MainPane m) {
		M = m; // Kopia av huvudklass ref
		G = M.G;
		T = M.T;
		// An image load failure stops init part way, so later nodes may never be created; the
		// exception is only printed.
		try {
			init();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() throws Exception {
		// Must run first: every relocate below depends on the coordinates it computes.
		setCoords();

		picon1 = new Image(M.glib+"placer1.png");
		picon2 = new Image(M.glib+"placer2.png");
		micon1 = new Image(M.glib+"marker1.jpg");
		micon2 = new Image(M.glib+"marker2.jpg");

		bPlacer = new ImageView(picon1);
		bPlacer.relocate(bankX - 6, bankY - 5);
		getChildren().add(bPlacer);

		bFlip = new ImageView(new Image(M.glib+"bankflip.jpg"));
		bFlip.relocate(bankX - 2, bankY);
		bFlip.setId("FLIP");
		bFlip.setCursor(hand);
		Tooltip.install(bFlip, new Tooltip(T.get(94)));
		bFlip.addEventFilter(MouseEvent.MOUSE_PRESSED, M.pressedHandler);
		getChildren().add(bFlip);

		pPlacer = new ImageView(picon2);
		pPlacer.relocate(prevX - 6, bankY - 5);
		getChildren().add(pPlacer);

		btnDump = new ImageView(new Image(M.glib+"btndump2.png"));
		btnDump.relocate(colX - 75, bankY + 35);
		btnDump.setId("DUMP");
		btnDump.setCursor(hand);
		Tooltip.install(btnDump, new Tooltip(T.get(93)));
		btnDump.addEventFilter(MouseEvent.MOUSE_PRESSED, M.pressedHandler);
		btnDump.setVisible(false);
		getChildren().add(btnDump);

		// Dump placeholders sit in the bank row, one per suit, dX apart starting at colX.
		for (int i = 0; i < 4; i++) {
			ImageView m = new ImageView(picon2);
			m.relocate(i * dX + colX - 7, bankY - 5);
			getChildren().add(m);
			dPlacers[i] = m;
		}
		// mx must be filled here, before the marker, suit and value loops below read it.
		for (int col = 0; col < 4; col++) {
			mx[col] = col * dX + colX;
			coldY[col] = defdY;
			ImageView m = new ImageView(picon2);
			m.relocate(mx[col] - 6, colY - 5);
			getChildren().add(m);
			cPlacers[col] = m;
		}

		rPlacer = new ImageView(picon2);
		rPlacer.relocate(prevX - 6, colY - 5);
		getChildren().add(rPlacer);

		for (int col = 0; col < 4; col++) {
			ImageView m = new ImageView(micon1);
			m.relocate(mx[col] + 34, colY - 17);
			cMarkers[col] = m;
			getChildren().add(cMarkers[col]);

			m = new ImageView(micon1);
			m.relocate(mx[col] + 34, bankY - 17);
			dMarkers[col] = m;
			getChildren().add(dMarkers[col]);
		}

		pMarker.relocate(prevX + 34, bankY - 17);
		pMarker.setImage(micon1);
		getChildren().add(pMarker);

		rMarker.relocate(prevX + 34, colY - 17);
		rMarker.setImage(micon1);
		getChildren().add(rMarker);

		for (int i = 0; i < 4; i++) {
			ImageView m = new ImageView();
			m.relocate(mx[i] + 2, bankY + 65);
			String cs = String.format("%sheap_%c.png", M.glib, G.cardsuit[i]);
			m.setImage(new Image(cs));
			getChildren().add(m);
			dSuits[i] = m;

			dValues[i] = new Text();
			dValues[i].relocate(mx[i] + 34, bankY + 78);
			dValues[i].setFont(font32);
			// Suits 0 and 3 in G.cardsuit are drawn red; this assumes that order in cardsuit.
			if (i == 0 || i == 3)
				dValues[i].setFill(Color.RED);
			else
				dValues[i].setFill(Color.BLACK);

			getChildren().add(dValues[i]);
		}

		// Skapa kortleken och lägg korten i leken
		// Korten av suit 0, value 0..12 = 0..12, suit 1 = 13..25... 
		int nr = 0;
		// Card number nr = suit index * 13 + value index, so suit 1 value index 0 gets nr 13;
		// Card.setFront relies on the same layout.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 13; j++) {
				Card card = new Card(this, nr, G.cardsuit[i], G.cardvalue[j]);
				G.origdeck.add(card);
				nr++;
			}
		}

		// Och placera alla korten på presentationsytan
		for (int i = 0; i < 52; i++) {
			Card card = G.origdeck.get(i);
			card.cX = bankX;
			card.cY = bankY;
			card.relocate(bankX, bankY);
			card.turn(false, true);
			getChildren().add(card);
		}

	} // init()

	public void setCoords() {
		bWidth = M.sceneW;
		bHeight = M.sceneH - M.iconsHeight;
		setPrefSize(bWidth, bHeight);

		// Kortplatsernas positioner beräknas utifrån extra bredd och höjd
		bankX = (M.diffW / 2.870) + 16;
		bankY = (M.diffH / 2.430) + 20;

		prevX = ((M.diffW) / 2.32) + 117;
		colX = ((M.diffW) / 1.62) + 310;
		colY = ((M.diffH) / 2.24) + 164;
		dX = ((M.diffW) / 18.8) + 95;

		spreadX = ((M.diffW) / 2) + 85;
		spreadY = ((M.diffH) / 1.42) + 340;

		// Vertical room left for column cards below colY; adjustCardSpace divides it by the card
		// count.
		cardSpace = bHeight - colY - 135;

	}

	public void resizeBoard() {

		// Beräkna ny ram position/storlek
		setCoords();

		// Adjust bankPlacer
		bPlacer.relocate(bankX - 7, bankY - 5);
		bFlip.relocate(bankX - 2, bankY);
		pPlacer.relocate(prevX - 7, bankY - 5);
		pMarker.relocate(prevX + 34, bankY - 17);
		rPlacer.relocate(prevX - 7, colY - 5);
		rMarker.relocate(prevX + 34, colY - 17);
		btnDump.relocate(colX - 75, bankY + 35);
		for (int i = 0; i < 4; i++) {
			mx[i] = i * dX + colX;
			dPlacers[i].relocate(mx[i] - 7, bankY - 5);
			dMarkers[i].relocate(mx[i] + 34, bankY - 17);
			cPlacers[i].relocate(mx[i] - 7, colY - 5);
			cMarkers[i].relocate(mx[i] + 34, colY - 17);
			dSuits[i].relocate(mx[i] + 2, bankY + 65);
			dValues[i].relocate(mx[i] + 34, bankY + 78);
		}

		// Only while PLAYING are cards laid out by heap; otherwise the deck is shown as the
		// spread.
		if (G.game_state == Game.PLAYING) {
			// Bank
			for (int i = 0; i < G.bank.size(); i++) {
				Card c = G.bank.get(i);
				c.cX = bankX;
				c.cY = bankY;
				c.relocate(c.cX, c.cY);
			}
			// Preview
			for (int i = 0; i < G.preview.size(); i++) {
				Card c = G.preview.get(i);
				c.cX = prevX;
				c.cY = bankY;
				c.relocate(c.cX, c.cY);
			}
			// Preview cards were all put at prevX above, so the top cards must be fanned out
			// again.
			adjustPreview('2');

			// Reserv
			double y = 0;
			for (int i = 0; i < G.reserv.size(); i++) {
				Card c = G.reserv.get(i);
				c.cX = prevX;
				c.cY = colY + y;
				y += resdY;
				c.relocate(c.cX, c.cY);
			}

			// Dumps
			for (int d = 0; d < 4; d++) {
				ArrayList<Card> al = G.dump.get(d);
				double x = d * dX + colX;
				for (int i = 0; i < al.size(); i++) {
					Card c = al.get(i);
					c.cX = x;
					c.cY = bankY;
					c.relocate(c.cX, c.cY);
				}
			}

			// Columns
			for (int col = 0; col < 4; col++) {
				ArrayList<Card> al = G.cols.get(col);
				y = 0;
				for (int i = 0; i < al.size(); i++) {
					Card c = al.get(i);
					c.cX = mx[col];
					c.cY = colY + y;
					c.relocate(c.cX, c.cY);
					// Uses the spacing of the card's own column; this matches col only while c.col
					// is kept equal to the list index.
					y += coldY[c.col];
				}
				// Spacing is then re-derived for the new cardSpace, which may shrink or widen it.
				adjustCardSpace(col);
			}

		} else {
			// Om spelet inte är igång och korten inte redan sprids, lägg ut spridningen
			if (!G.spreadSw)
				spreadCards(false);
		}
	}

	// Sprid korten, animerat (sw) eller direkt
	public void spreadCards(boolean sw) {
		double x = spreadX;
		double y = spreadY;
		// Cards step 10 right each; y rises 2 per card up to card 26, then falls 2, forming an
		// arch.
		int dy = -2;

		// Animated path sets only targets tX, tY; moveTimer performs the moves, and spreadSw
		// blocks a second layout from resizeBoard.
		if (sw) {
			for (int i = 0; i < 52; i++) {
				Card card = G.origdeck.get(i);
				card.turn(false, false); // Vänd eventuellt nedåt
				card.tX = x;
				card.tY = y;
				card.toFront();
				G.cardsToMove.add(card);
				if (i == 26) dy = 2;
				x += 10;
				y += dy;
			}

			G.mCard = null;
			G.mCount = 20;
			G.spreadSw = true;
			G.moveTimer.setDelay(Duration.millis(70));
			G.moveTimer.play();

		} else {
			for (int i = 0; i < 52; i++) {
				Card card = G.origdeck.get(i);
				card.cX = x;
				card.cY = y;
				card.relocate(x, y);
				if (i == 26) dy = 2;
				x += 10;
				y += dy;
			}
		}
	}

	// Sätt targets och returnera här om drop är OK
	public boolean setTargets(Card card) {
		boolean candrop = false;
		clearMarkers(); // För markers & kol drop targets
		for (int dcol = 0; dcol < 4; dcol++) {
			// Kortets egen column hoppas över
			if ((card.heap != 'C' || dcol != card.col) && (G.lastcc[dcol] == Game.WHITE || (card.value == 13
					? G.lastcv[dcol] == 1 && card.color != G.lastcc[dcol]
					: card.value == G.lastcv[dcol] - 1 && card.color != G.lastcc[dcol]))) {
				if (G.mark1sw) { // Vid behov sätt marker
					cMarkers[dcol].setImage(micon2);
					cMarkers[dcol].setVisible(true);
				}
				droppable[dcol] = true;
				candrop = true;
			}
		}
		// Markera aktuell dump, om kort med värde och suit passar
		if (G.dumpValue[card.si] == card.value) {
			dMarkers[card.si].setImage(micon2);
			dMarkers[card.si].setVisible(true);
			candrop = true;
		}
		return candrop;
	}

	public void clearMarkers() { // För markers & kol drop targets
		for (int col = 0; col < 4; col++) {
			dMarkers[col].setVisible(false);
			cMarkers[col].setVisible(false);
			droppable[col] = false;
		}
		pMarker.setVisible(false);
		rMarker.setVisible(false);
	}

	// sw='1' lägger de översta preview-korten i hög, '2' sprider dem, 'A' gör båda
	public void adjustPreview(char sw) {
		if (sw == 'A' || sw == '1') {
			// Piles the top nPrev - 1 cards; with nPrev = 1 n never reaches 0, so the whole waste.
			// The second pass spreads the top nPrev - 1 cards, and with nPrev = 1 the top card alone.
			int n = G.nPrev - 1;
			for (int i = G.preview.size() - 1; i >= 0; i--) {
				Card c = G.preview.get(i);
				c.cX = prevX;
				c.relocate(c.cX, c.cY);
				if (--n == 0) break;
			}
		}
		if (sw == 'A' || sw == '2') {
			int n = G.nPrev - 1;
			for (int i = G.preview.size() - 1; i >= 0; i--) {
				Card c = G.preview.get(i);
				// With nPrev = 3 the top card goes to prevX + 34 and the next to prevX + 17.
				c.cX = n * prevdX + prevX;
				c.relocate(c.cX, c.cY);
				if (--n <= 0) break;
			}
		}
	}

	public void adjustColumns() {
		for (int col = 0; col < 4; col++)
			adjustCardSpace(col);
	}

	// Justera avstånd mellan korten i kolumnen efter tillgängligt utrymme
	public void adjustCardSpace(int col) {
		ArrayList<Card> al = G.cols.get(col);
		int antal = al.size();
		if (antal == 0) return;
		// Spacing is cardSpace divided by card count, capped at defdY; e.g. cardSpace 300 and 20
		// cards gives 15.
		double dY = cardSpace / antal;
		if (dY > defdY) dY = defdY;
		// Skipping unchanged spacing also skips relocation, so callers cannot use this to re-place
		// cards.
		if (dY == coldY[col]) return; // Ingen förändring
		coldY[col] = dY;
		double y = colY;
		for (int i = 0; i < antal; i++) {
			Card card = al.get(i);
			card.cX = col * dX + colX;
			card.cY = y;
			card.relocate(card.cX, card.cY);
			y += dY;
		}
	}

	// Byt kortlek (fronter)
	public void changeDeck(String newDeck) {
		G.deckName = newDeck;
		G.loadCardImages();
		for (int i = 0; i < 52; i++) {
			Card card = G.origdeck.get(i);
			card.setFront(); // Byt till nya cards
			// setFront only changes the stored icon; face-up cards must be turned again to show
			// it.
			if (card.turned) card.turn(true, true);
		}
	}

	// Byt baksida
	public void changeBack(String newBack) {
		G.backName = newBack;
		G.loadBackImage();
		for (int i = 0; i < 52; i++) {
			Card card = G.origdeck.get(i);
			// Face-down cards are redrawn with the new back; face-up ones pick it up on their next
			// turn down.
			if (!card.turned) card.turn(false, true);
		}
	}

	// Byt språk och uppdatera texter och tooltips
	public void changeLang(int l) {
		T.setLang(l);
		G.lang = l;

		M.quitBtn.setImage(M.quitImg[l]);

		Tooltip.install(M.newBtn, new Tooltip(T.get(0)));
		Tooltip.install(M.quitBtn, new Tooltip(T.get(1)));
		Tooltip.install(M.statBtn, new Tooltip(T.get(2)));
		Tooltip.install(M.settingsBtn, new Tooltip(T.get(3)));
		Tooltip.install(M.aboutBtn, new Tooltip(T.get(4)));
		Tooltip.install(M.exitBtn, new Tooltip(T.get(5)));
		Tooltip.install(M.navPanel.resetBtn, new Tooltip(T.get(58)));
		Tooltip.install(M.navPanel.backBtn, new Tooltip(T.get(59)));
		Tooltip.install(M.navPanel.markBtn, new Tooltip(T.get(60)));
		Tooltip.install(M.navPanel.gomarkBtn, new Tooltip(T.get(61)));
		Tooltip.install(M.navPanel.forwardBtn, new Tooltip(T.get(62)));
		Tooltip.install(M.navPanel.resumeBtn, new Tooltip(T.get(63)));
		Tooltip.install(M.scorePanel, new Tooltip(T.get(99)));
		M.scorePanel.txt1.setText(T.get(64));
		M.scorePanel.txt2.setText(T.get(65));
		M.scorePanel.txt3.setText(T.get(66));
		M.scorePanel.txt4.setText(T.get(67));

		Tooltip.install(bFlip, new Tooltip(T.get(94)));
		Tooltip.install(btnDump, new Tooltip(T.get(93)));

		// Dialogs may not exist yet, and are then labeled when created.
		if (M.statDlg != null) {
			M.statDlg.setTitle(T.get(2));
			M.statDlg.lblA.setText(T.get(44));
			M.statDlg.lblS.setText(T.get(47));
			M.statDlg.lblH.setText(T.get(51));
			M.statDlg.lblT.setText(T.get(55));
			M.statDlg.a1Label.setText(T.get(45));
			M.statDlg.a2Label.setText(T.get(46));
			M.statDlg.s1Label.setText(T.get(48));
			M.statDlg.s2Label.setText(T.get(49));
			M.statDlg.s3Label.setText(T.get(50));
			M.statDlg.h1Label.setText(T.get(52));
			M.statDlg.h2Label.setText(T.get(53));
			M.statDlg.h3Label.setText(T.get(54));
			M.statDlg.resetBtn.setText(T.get(56));
		}
		if (M.aboutDlg != null) {
			M.aboutDlg.label2a.setText(T.get(41));
			M.aboutDlg.label2b.setText(T.get(42));
			M.aboutDlg.helpBtn.setText(T.get(43));
		}
		if (M.help != null) {
			M.help.setTitle("CanfieldFX "+T.get(43)); // "Hjälp"
		}
	}

} // BoardPane
