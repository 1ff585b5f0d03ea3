/*
 * Keeps each user-visible string in a two-row table indexed by language and text number, filled
 * once by the constructor through put. get reads the row chosen by setLang and turns a number that
 * was never filled into an empty string, so callers never receive null.
 */
package application;

/**
 * The user's texts by number, in English (0) and Swedish (1); unused numbers are empty.
 */
public class Texts {
	/**
	 * Row read by get, 0 for English and 1 for Swedish; setLang stores it unchecked, so any other
	 * value makes get throw.
	 */
	int lang = 0;
	/**
	 * Text numbers run 0 to 99; a number of 100 or more throws in put and get.
	 */
	String[][] texts = new String[2][100];

	public Texts() {
		// Each put fills both languages at one number, so the two rows hold the same set of
		// numbers.
		put(0, "New game", "Nytt spel");
		put(1, "Quit: give up this game", "Avbryt: ge upp detta spel");
		put(2, "Statistics", "Statistik");
		put(3, "Settings", "Inställningar");
		put(4, "About", "Om programmet");
		put(5, "Exit", "Avsluta");
		// Number 7 is the message shown at start, before any game is dealt.
		put(7, "Click New game to begin", "Klicka på Nytt spel för att börja");
		put(8, "You won! All cards are on the foundations.", "Du vann! Alla kort ligger på högarna.");
		put(9, "Game over. Better luck next time!", "Spelet är slut. Bättre lycka nästa gång!");
		put(10, "No more moves: the game is lost.", "Inga fler drag: spelet är förlorat.");
		put(11, "Well played! Click New game for another game.", "Bra spelat! Klicka på Nytt spel för ett nytt spel.");
		put(12, "Click New game to try again.", "Klicka på Nytt spel för att försöka igen.");
		put(13, "Do you really want to give up this game?", "Vill du verkligen ge upp detta spel?");
		put(14, "The game is not finished", "Spelet är inte avslutat");
		put(15, "Exit", "Avsluta");
		put(16, "Save the game and go on with it next time?", "Spara spelet och fortsätta nästa gång?");
		put(17, "Yes", "Ja");
		put(18, "No", "Nej");
		put(19, "Cancel", "Avbryt");
		put(20, "Loading the saved game...", "Laddar det sparade spelet...");
		put(21, "The saved game could not be loaded.", "Det sparade spelet kunde inte laddas.");
		put(22, "That move is not allowed.", "Det draget är inte tillåtet.");
		// Settings dialog
		put(23, "Language", "Språk");
		put(24, "Sound", "Ljud");
		put(25, "Volume", "Volym");
		put(26, "Background", "Bakgrund");
		put(27, "Drop markers", "Markörer för drag");
		put(28, "Cards from the stock", "Kort från talongen");
		put(29, "Automatic dump", "Automatisk dumpning");
		put(30, "Resizable window", "Ändringsbart fönster");
		put(31, "Reset window size", "Återställ fönstrets storlek");
		put(32, "Card deck", "Kortlek");
		put(33, "Card back", "Baksida");
		put(34, "OK", "OK");
		put(36, "English", "Engelska");
		put(37, "Swedish", "Svenska");
		// About dialog
		put(41, "Version", "Version");
		put(42, "Java version", "Javaversion");
		put(43, "Help", "Hjälp");
		// Statistics dialog
		put(44, "Games", "Spel");
		put(45, "Won", "Vunna");
		put(46, "Lost", "Förlorade");
		put(47, "Streaks", "Serier");
		put(48, "Longest winning streak", "Längsta vinstserie");
		put(49, "Longest losing streak", "Längsta förlustserie");
		put(50, "Current streak", "Aktuell serie");
		put(51, "Score", "Poäng");
		put(52, "Last game", "Senaste spelet");
		put(53, "High score", "Högsta poäng");
		put(54, "Games won (%)", "Vunna spel (%)");
		put(55, "Trend", "Trend");
		put(56, "Reset", "Nollställ");
		// Navigator
		put(58, "Back to the start", "Tillbaka till början");
		put(59, "Back one move", "Ett drag bakåt");
		put(60, "Set a mark", "Sätt ett märke");
		put(61, "Go to the mark", "Gå till märket");
		put(62, "Forward one move", "Ett drag framåt");
		put(63, "Forward to the latest move", "Fram till senaste draget");
		// Score panel
		put(64, "Game no.", "Spel nr");
		put(65, "Score", "Poäng");
		put(66, "Time", "Tid");
		put(67, "Cards left", "Kort kvar");
		// Statistics dialog, the game just ended
		put(68, "Game won, score", "Vunnet spel, poäng");
		put(69, "Game lost, score", "Förlorat spel, poäng");
		put(70, "New high score!", "Nytt rekord!");
		put(93, "Dump: send the playable cards to the foundations", "Dumpa: lägg de spelbara korten på högarna");
		put(94, "Turn the waste back over to the stock", "Vänd tillbaka korten till talongen");
		put(99, "Click: a clip. Right-click: move the panel", "Klick: ett klipp. Högerklick: flytta panelen");
	}

	/**
	 * A second put at the same n overwrites both languages.
	 */
	private void put(int n, String english, String swedish) {
		texts[0][n] = english;
		texts[1][n] = swedish;
	}

	public void setLang(int l) {
		lang = l;
	}

	/**
	 * Unused numbers such as 6 or 35 give an empty string instead of null.
	 */
	public String get(int n) {
		String s = texts[lang][n];
		return s == null ? "" : s;
	}
}
