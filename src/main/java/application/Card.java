package application;

import java.awt.Point;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class Card extends ImageView {
	Image icon;
	MainPane M;
	Game G;
	BoardPane B;
	/**
	 * Alias of this, usable inside the anonymous handlers where this is the handler.
	 */
	Card card = this;
	String filename;
	int nr; // Index i Game.origdeck (0...51)
	char suit;
	int si; // Index suit (suit ordning enl list cardsuit)
	char color = Game.BLACK; // 'B'lack or 'R'ed
	int value; // Aktuellt kortvärde (1..13)
	String cval; // Suit och värde som text
	int col; // Kolumn (0..3) om kortet är i column
	char heap; // =Bank, Preview, Column, Dump eller Reserv
	boolean turned; // upp-/nedvänd
	boolean moveable = true; // om kortet får flyttas
	boolean dragging = false; // medan kortet dras (och musknappen nere)
	boolean sneaking = false; // medan kortet visas tillfälligt (högerklick)
	Point pcd = new Point();
	double cX, cY;
	double sX, sY; // startpos
	double oX, oY; // offsets (mouse pointer rel Card upp-vä)
	double tX, tY; // target koordinater (vid spridning)

	public Card(BoardPane b, int nr, char cs, String cv) {
		B = b;
		G = B.G;
		M = B.M;

		this.nr = nr;
		suit = cs;
		// Index si enligt list cardsuit
		si = 0;
		while (si < 4 && suit != G.cardsuit[si]) si++;
		if (suit == 'H' || suit == 'D') color = Game.RED;
		value = Integer.parseInt(cv);
		cval = cs + cv;
		heap = '_'; // Initialt i ingen hög

		setFront(); // Sätt front image
		addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
		addEventFilter(MouseEvent.MOUSE_DRAGGED, draggedHandler);
		addEventFilter(MouseEvent.MOUSE_RELEASED, releasedHandler);
	}

	public void setFront() {
		// Indexera fronterna i front list, suit, value
		icon = G.fronts.get(si * 13 + value - 1);
	}

	// Turna kortet upp eller ner, om det inte stämmer...
	public void turn(boolean up, boolean always) {
		// always forces the image to be set again even if the state already matches, used after a
		// face or back change.
		if (up == turned && !always) return; // Redan "turned" - backa ut
		if (up) { // Vänd kortet uppåt
			setImage(icon);
			turned = true;
		} else { // Vänd kortet nedåt
			setImage(G.backside);
			turned = false;
		}
	}

	EventHandler<MouseEvent> pressedHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			if (G.game_state != Game.PLAYING) return;
			if (e.getButton() == MouseButton.SECONDARY) { // Högerklick visar kortinfo och kikar på kortet
				// Double right-click is only consumed; single right-click shows info and
				// temporarily shows a face-down card.
				if (e.getClickCount() > 1 && !e.isConsumed()) {
					e.consume();
					return;
				} else {
					String s = String.format("card=%s heap=%c moveable=%b", cval, heap, moveable);
					M.message.setText(s);
					if (!turned) { // Backside
						sneaking = true;
						turn(true, true);
					}
					return;
				}
			} else if (e.getClickCount() > 1 && !e.isConsumed()) {
				e.consume();
				if (turned) {
					G.dcDump(card);
				}
				return;
			}
			else if (heap == 'B') { // Klick på banken vänder upp preview
				G.flipPreview();
				return;
			}
			if (!moveable) return;
			// Start position and pointer offset are stored for dragging; sX, sY keep where the
			// drag began.
			cX = (int) card.getLayoutX();
			cY = (int) card.getLayoutY();
			sX = cX;
			sY = cY;
			oX = (int) e.getX();
			oY = (int) e.getY();
		}
	};

	EventHandler<MouseEvent> draggedHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			if (e.getButton() == MouseButton.SECONDARY) return;
			if (G.game_state != Game.PLAYING) return;
			if (!moveable) return;
			// The drag list and drop markers are built once, on the first drag event.
			if (!dragging) { // Drag startar
				dragging = true;
				G.dragHeap = heap;
				G.dragCol = col;
				// Skapa draglist som börjar med aktuellt kort
				G.createDragList(card);
				// Sätt markers för möjliga drop targets
				if (G.draglist.size() > 0) B.setTargets(card);
			}
			if (G.draglist.size() == 0) return;
			// Flytta kortet och resten av draglist (med kolumnens avstånd)
			cX += e.getX() - oX;
			cY += e.getY() - oY;
			card.relocate(cX, cY);
			for (int i = 1; i < G.draglist.size(); i++) {
				Card dc = G.draglist.get(i);
				// Following cards keep their source column's spacing below the dragged card.
				dc.relocate(cX, cY + i * B.coldY[G.dragCol]);
			}
		}
	};

	EventHandler<MouseEvent> releasedHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			if (G.game_state != Game.PLAYING) return;
			if (e.getButton() == MouseButton.SECONDARY) {
				// Undoes the temporary face-up view from a right press.
				if (sneaking) {
					sneaking = false;
					turn(false, true);
				}
				return;
			}
			if (!moveable) return;
			if (dragging && G.draglist.size() > 0) {
				G.dropCards(cX, cY);
			}
			dragging = false;
		}
	};

} // Card (& ImageView)
