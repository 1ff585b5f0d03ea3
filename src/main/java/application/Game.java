/*
 * Runs a solitaire in which cards move from a face-down bank through a face-up preview, a
 * thirteen-card reserve and four columns onto four suit piles that build upward from a dealt base
 * rank, wrapping from king to ace. initGame shuffles by game number and stacks the deck on the
 * bank, then either deals through the dealTiming animation or rebuilds a saved layout through
 * loadGame and restartTiming. Player actions (flipPreview, flipBank, dropCards, dcDump) edit the
 * shared card lists and push a Move onto moveList. The Timelines that animate dealing, flips,
 * reserve refills and dumping call checkAll when they finish, which refills empty columns from the
 * reserve, auto-dumps and re-marks movable cards. Undo, redo and saveGame replay or serialize
 * moveList, while settings and win/loss statistics persist through readConfig and writeConfig.
 */
package application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.util.Duration;

public class Game {
	MainPane M;
	BoardPane B;
	Texts T;
	static final String jv = System.getProperty("java.version");
	static final String VERSION = "1.8";
	static final String DATE = "Dec 2024";

	static final int NOT_STARTED=0;
    static final int PLAYING=1;
    static final int LOSS=2;
    static final int WIN=3;
    static final int QUIT=4;
    static final int GAMEOVER=9;
    
	static final char BLACK='B';
	static final char RED='R';
	static final char WHITE='W';
	/**
	 * Holds one of the state constants above; sendToDump and flipBank act only in PLAYING, and
	 * gameoverTiming switches on it.
	 */
	int game_state=NOT_STARTED;
	
	static final String cfgFileName = "Canfield.cfg";
	static final String gameFileName = "Canfield.game";

	// Cards and lists:
	ArrayList<Card> origdeck=new ArrayList<Card>();	// contains the 52 cards in original order (never shuffled)
	ArrayList<Card> deck=new ArrayList<Card>();		// shuffled deck to be dealt
	ArrayList<Card> bank=new ArrayList<Card>();		// cards in bank (back side up)
	ArrayList<Card> preview=new ArrayList<Card>();	// cards in preview (face up)
	/**
	 * Indexed by a card's si, so each suit has its own pile growing from the base rank.
	 */
	ArrayList<ArrayList<Card>> dump = new ArrayList<ArrayList<Card>>(); // 4 piles (= lists) of cards in the dump areas
	/**
	 * Indexed by column 0 to 3, matching card.col; index 0 of each list is the card at the top of
	 * the screen.
	 */
	ArrayList<ArrayList<Card>> cols = new ArrayList<ArrayList<Card>>();	// the 4 columns
	ArrayList<Card> reserv=new ArrayList<Card>();	// cards in reserve (face up)
	ArrayList<Card> draglist=new ArrayList<Card>(); // cards currently being dragged
	
	// Image resources:
	public String deckName="deck_01";
	public String backName="B00";
	ArrayList<Image> fronts=new ArrayList<Image>();		// the 52 card front side images
	Image backside;
	char[] cardsuit = {'H','S','C','D'};	//Hearts, Spades, Clubs, Diamonds
	String[] cardvalue={"01","02","03","04","05","06","07","08","09","10","11","12","13"};
	/**
	 * Indexed by rank 1 to 13; slot 0 is a placeholder so that cardname[rank] gives the label
	 * directly.
	 */
	String[] cardname={"-","A","2","3","4","5","6","7","8","9","10","J","Q","K"};

	// Timers (animations):
	Timeline dealTimer; // deal animation timeline
	/**
	 * Each timer below is built in the constructor and driven by the matching handler near the end
	 * of the class.
	 */
	Timeline restartTimer;
	Timeline prevTimer;
	Timeline reservTimer;
	Timeline dumpTimer;
	Timeline eTimer;
	Timeline goTimer;
	Timeline mTimer;
	Timeline moveTimer;

	// Animation variables:
	Random rn=new Random();
	/**
	 * The two shuffle methods give different decks for the same game number.
	 */
	Boolean javaShuffle = false;			// Set to true, to use Java internal shuffling
	int gamenr;				// Game number (seed for shuffling)
	File gameFile;			// File holding the saved game
	boolean restart = false; // the game was restarted
	int save_s;				// saved score at restart
	int save_et;				// saved elapsed time at restart
	
	int cardnr;				// card counter used while building the deck
	int dealcount;			// Deal count in current column
	int dealcol;			// Deal column currently
	int bgnr=-1;			// Background number
	int newbgnr=7;
	int lang=0;				// Selected language
	boolean soundsw=true;
	boolean mark1sw=true;	// Use deblocking markers (default=true)
	boolean autoDump=true;
	boolean resizeSw=true;
	/**
	 * Maximum number of cards moved from bank to preview by one flipPreview.
	 */
	int nPrev=3;
	boolean config1=true;

	/**
	 * Color and rank of each column's top card, refreshed by checkAllColumns; only indexes 0 to 3
	 * are used, and WHITE with 0 marks an empty column.
	 */
	char[] lastcc=new char[8];
	int[] lastcv=new int[8];
	int dumpVal1;		// Value of the base card, with which every dump starts
	int dragCol;		// column being dragged from
	/**
	 * Target column computed by dropCards from the drop x.
	 */
	int dropCol;
	/**
	 * Heap letter of the drag source; it must be set before createDragList runs.
	 */
	char dragHeap;
	int cardsLeft;		// cards not yet in the dump
	/**
	 * When true, flipPreview, flipBank and fillFromReserv do not record moves.
	 */
	boolean navigating=false;
	
	// Score values:
	int lastScore=0;
	int highScore=0;
	int wins=0;
	int losses=0;
	int winStreak=0;
	int lossStreak=0;
	int currStreak=0;
	String wlTrend = "";
	int startScore=1000;
	int score;
	int elapsedTime;	// elapsed time (seconds)
	boolean newHigh;	// a new high score was reached

	//---------------------------------------------------------------------------
	
	// Dealing
	Card dCard;
	/**
	 * dCard is shared by dealTiming and dumpTiming: each handler takes the next card from its
	 * queue only while dCard is null.
	 */
	int dCount;
	double dpX, dpY;
	ArrayList<Card> cardsToDeal = new ArrayList<Card>();

	// Dumping 
    char[] dumpSuit = {'H','S','C','D'};
    /**
     * Rank each suit pile needs next, 1 to 13; a king is followed by 1.
     */
    int[] dumpValue = new int[4];
    /**
     * Queue of cards already detached from their piles and waiting for dumpTiming.
     */
    ArrayList<Card> toDump = new ArrayList<Card>();
    int stepCount=0, stepMax=5;
    int ddistX, ddistY;
    /**
     * Set when a column card is dumped, so that dumpTiming re-spaces the columns after the last
     * card lands.
     */
    Boolean checkSw = false;
    
    // Return to game from reserve
    Card rCard;
    int rCount;
    double rpX, rpY;
 
    // Move cards (from preview or bank)
    Card mCard;
    /**
     * mCard, mCount and cardsToMove are shared by restartTiming, prevTiming, moveTiming and
     * moveCollTiming.
     */
    int mCount;
    double mpX, mpY;
    ArrayList<Card> cardsToMove = new ArrayList<Card>();

	/**
	 * Checked and cleared by moveCollTiming after the cards are collected.
	 */
	boolean spreadSw=false;

	//-------------------------------------------------------------------
	// Sounds  
	SoundPlayer sound;
	Thread sthread;
	float volume=-16.5f;
	static final int S_TEST=0;
	static final int S_SHUFFLE=1;
	static final int S_DEAL=2;
	static final int S_CARD=3;
	static final int S_DUMP=4;
	static final int S_ATTENTION=5;
	static final int S_WIN=6;
	static final int S_LOSS=7;
	static final int S_LOSSMORE=8;
	static final int S_LOAD=9;
	/**
	 * Indexed by the S_ constants above, one entry for each.
	 */
	final String []sTypes={"T","S","D","C","dump","A","W","L0","LM","load"};

	ArrayList<Move> moveList = new ArrayList<Move>();	// Moves made, used for undo/redo and saving
	/**
	 * Index of the last applied move in moveList, -1 when there is none; moves after it can be
	 * redone.
	 */
	int moveNr;
	Move lastMove;
	/**
	 * Move index that returnMark returns to; -1 leaves returnMark inactive.
	 */
	int markNr;
	Boolean testsw=false;

//	---------------------------------------------------------------------------
	public Game(MainPane mainPane) {
		// M must be set before T and before readConfig, the image loads and the sound player, all
		// of which read members of M.
		this.M = mainPane;
		this.T = M.T;
		
		// The shutdown hook runs endCleanup on a normal JVM exit, so settings and statistics are
		// written without an explicit save.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run () { endCleanup(); } });
		int i;
		// Creates four empty lists each for the suit piles and the columns; every later access
		// indexes them 0 to 3, so they must exist before any deal or load.
		for(i=0; i<4; i++) {
			ArrayList<Card> al=new ArrayList<Card>();
			dump.add(al);			
			al=new ArrayList<Card>();
			cols.add(al);			
		}

		// Each Timeline runs its handler once per KeyFrame period and cycles indefinitely until
		// the handler stops it; a five-step deal at 15 ms moves one card in about 75 ms.
		dealTimer = new Timeline(new KeyFrame(Duration.millis(15),dealTiming));
		dealTimer.setCycleCount(Timeline.INDEFINITE);
		
		restartTimer = new Timeline(new KeyFrame(Duration.millis(60),restartTiming));
		restartTimer.setCycleCount(Timeline.INDEFINITE);
		// The start delays put a pause before the restore, reserve and preview animations;
		// restartTiming later replaces its delay with 80 ms between steps.
		restartTimer.setDelay(Duration.millis(700d));
		reservTimer = new Timeline(new KeyFrame(Duration.millis(50),reservTiming));
		reservTimer.setCycleCount(Timeline.INDEFINITE);
		reservTimer.setDelay(Duration.millis(300d));
		prevTimer = new Timeline(new KeyFrame(Duration.millis(50),prevTiming));
		prevTimer.setCycleCount(Timeline.INDEFINITE);
		prevTimer.setDelay(Duration.millis(100d));
		dumpTimer=new Timeline(new KeyFrame(Duration.millis(20),dumpTiming));
		dumpTimer.setCycleCount(Timeline.INDEFINITE);
		eTimer = new Timeline(new KeyFrame(Duration.millis(1000),elapsedTiming));
		eTimer.setCycleCount(Timeline.INDEFINITE);
		goTimer = new Timeline(new KeyFrame(Duration.millis(300),gameoverTiming));
		goTimer.setCycleCount(Timeline.INDEFINITE);
		mTimer = new Timeline(new KeyFrame(Duration.millis(20),moveTiming));
		mTimer.setCycleCount(Timeline.INDEFINITE);
		moveTimer = new Timeline(new KeyFrame(Duration.millis(60),moveCollTiming));
		moveTimer.setCycleCount(Timeline.INDEFINITE);

		// The config must be read before setLang and before the image loads, because lang,
		// deckName and backName come from the file; if the file is missing, the field defaults
		// stay.
		readConfig();
		T.setLang(lang);
		
		loadCardImages(); 
		loadBackImage(); 
		sound = new SoundPlayer(M.slib,sTypes);
	}
	
	/**
	 * Loads 52 front images suit by suit in cardsuit order, ranks 1 to 13 within each, so suit
	 * index s and rank v sit at index s*13+v-1; the spade 12 is 1*13+11 = 24, read from S12.png.
	 * Clearing first lets a deck change reload without growing the list.
	 */
	public void loadCardImages() {
		// loads card front images from PNG files
		String dirname = "file:"+M.cDir+"res/";
		fronts.clear();
		for(int i=0; i<4; i++) {
			for(int j=0; j<13; j++) {
				String filename=dirname+deckName+"/"+cardsuit[i]+cardvalue[j]+".png";
				Image icon = new Image(filename);
				fronts.add(icon);
			}
		}
	}

	/**
	 * Loads the single back image named by backName; call it again after backName changes.
	 */
	public void loadBackImage() {
		String filename = "file:"+M.cDir+"res/backs/"+backName+".png";
		backside = new Image(filename);	
	}
		
	/**
	 * Reads settings line by line in the fixed order that writeConfig writes them, so the two
	 * methods must change together.
	 */
	public void readConfig() {
		BufferedReader in;
		try { in = new BufferedReader(new FileReader(M.cDir+cfgFileName)); }
		catch (FileNotFoundException notFound) {
			System.out.println("Config file not found"); 
			return;
		}
		try{
			lang=Integer.parseInt(in.readLine());
			String line = in.readLine();
			// The statistics line must have exactly seven semicolon fields; any other count keeps
			// the current statistics without an error.
			String[] wpos = line.split(";");
			if(wpos.length==7) {
				lastScore=Integer.parseInt(wpos[0]);
				highScore=Integer.parseInt(wpos[1]);
				wins=Integer.parseInt(wpos[2]);
				losses=Integer.parseInt(wpos[3]);
				winStreak=Integer.parseInt(wpos[4]);
				lossStreak=Integer.parseInt(wpos[5]);
				currStreak=Integer.parseInt(wpos[6]);
			}
			soundsw=Boolean.parseBoolean(in.readLine());
			volume=Float.parseFloat(in.readLine());
			// This slot is written from bgnr but read into newbgnr.
			newbgnr=Integer.parseInt(in.readLine());
			mark1sw=Boolean.parseBoolean(in.readLine());
			nPrev=Integer.parseInt(in.readLine());
			config1=Boolean.parseBoolean(in.readLine());
			autoDump=Boolean.parseBoolean(in.readLine());
			line = in.readLine();
			wpos = line.split(";");
			// Only a three-field line of the form resize;width;height updates the scene size.
			if(wpos.length==3) {
				resizeSw=Boolean.parseBoolean(wpos[0]);
				M.sceneW=Integer.parseInt(wpos[1]);
				M.sceneH=Integer.parseInt(wpos[2]);
			}
			deckName=in.readLine();
			backName=in.readLine();
			line = in.readLine();
			wpos = line.split(",");
			if(wpos.length==2) {
				M.wPos.x=Integer.parseInt(wpos[0]);
				M.wPos.y=Integer.parseInt(wpos[1]);
			}
			if((line = in.readLine()) != null) wlTrend = line;	// an older file may end before it

			in.close();
		}
		catch(IOException | RuntimeException ex) {	// a short or damaged file too
			// Catches I/O errors, unparsable numbers and missing lines, since a null line makes
			// the parse or split throw. Fields read before the failure keep their new values,
			// while the high score, win and loss counts and streaks are reset to zero.
			System.out.println("Cannot read config file");
			M.showMessage("Cannot read config file!");
			highScore=0; wins=0; losses=0; winStreak=0; lossStreak=0;currStreak=0;
		}
	}
		
	/**
	 * Copies the stage's current position into wPos before writing, so the next readConfig
	 * restores it; one value per line, in readConfig's order.
	 */
	public void writeConfig() {
		File sf = new File(M.cDir+cfgFileName);
		M.wPos.x=(int)M.stage.getX();
		M.wPos.y=(int)M.stage.getY();
		try {
			PrintWriter out = new PrintWriter(sf);
			out.println(Integer.toString(lang));
			out.println(String.format("%d;%d;%d;%d;%d;%d;%d", 
				lastScore,highScore,wins,losses,winStreak,lossStreak,currStreak));
			out.println(Boolean.toString(soundsw));
			out.println(Float.toString(volume));
			out.println(Integer.toString(bgnr));
			out.println(Boolean.toString(mark1sw));
			out.println(Integer.toString(nPrev));
			out.println(Boolean.toString(config1));
			out.println(Boolean.toString(autoDump));
			// %.0f writes the scene size without decimals, so readConfig can parse it with
			// Integer.parseInt.
			String line = String.format("%s;%.0f;%.0f",Boolean.toString(resizeSw),M.sceneW,M.sceneH);
			out.println(line);
			out.println(deckName);
			out.println(backName);
			out.println(M.wPos.x+","+M.wPos.y);
			// wlTrend goes last because readConfig treats that line as optional.
			out.println(wlTrend);
			out.close();
		}
		catch(IOException ex) {
			M.showMessage("Cannot write saved settings file!");
		}
	}
	
	/**
	 * Sets gameFile, which loadGame reads, and only flags restart; initGame then chooses between
	 * loadGame and a fresh deal.
	 */
	public void checkSaved(){
		gameFile=new File(M.cDir+gameFileName);
		if(gameFile.exists()) {
			restart = true;
		}
	}
	
	/**
	 * Each pile line holds a label and then card numbers that index origdeck. Cards get target
	 * positions in tX/tY and are gathered in cardsToMove, so restartTiming can slide them all at
	 * once. cardsLeft is expected to be 52 on entry, as initGame sets it, and drops by one for
	 * each dumped card.
	 */
	public void loadGame() {
		String line;
		String sa[];
		BufferedReader in=null;
		M.showMessage(T.get(20));

		try {
			in = new BufferedReader(new FileReader(gameFile));
			gamenr=Integer.parseInt(in.readLine());
			save_s=Integer.parseInt(in.readLine());
			save_et=Integer.parseInt(in.readLine());
			dumpVal1=Integer.parseInt(in.readLine());
			
			line=in.readLine();
			sa = line.split(";");
			// Index 0 is the label written by saveGame, so parsing starts at 1; a bare label line
			// yields no cards.
			for(int i=1; i<sa.length; i++) {
				int nr=Integer.parseInt(sa[i]);
				Card card=origdeck.get(nr);
				bank.add(card);
				card.heap='B';
				card.tX=B.bankX; card.tY=B.bankY;
				card.toFront();
				card.setCursor(M.hand);
				cardsToMove.add(card);
			}
			
			line=in.readLine();
			sa = line.split(";");
			for(int i=1; i<sa.length; i++) {
				int nr=Integer.parseInt(sa[i]);
				Card card=origdeck.get(nr);
				preview.add(card);
				card.heap='P';
				card.tX=B.prevX; card.tY=B.bankY; 
				card.toFront(); 
				card.turn(true, true);
				cardsToMove.add(card);
			}
			
			line=in.readLine();
			sa = line.split(";");
			for(int i=1; i<sa.length; i++) {
				int nr=Integer.parseInt(sa[i]);
				Card card=origdeck.get(nr);
				reserv.add(card);
				card.heap='R';
				// Reserve cards stack downward, one resdY step per row from colY.
				int row=i-1;
				card.tX=B.prevX; card.tY=B.resdY*row+B.colY; 
				card.toFront(); 
				cardsToMove.add(card);
			}
			
			for(int col=0; col<4; col++) {
				ArrayList<Card> al=cols.get(col);
				line=in.readLine();
				sa = line.split(";");
				for(int i=1; i<sa.length; i++) {
					int nr=Integer.parseInt(sa[i]);
					Card card=origdeck.get(nr);
					al.add(card);
					card.heap='C';
					card.col=col;
					card.turn(true, true);
					int row=i-1;
					card.tX=col*B.dX+B.colX; card.tY=row*B.defdY+B.colY; 
					card.toFront(); 
					cardsToMove.add(card);
				}
				B.adjustCardSpace(col);
			}
			
			for(int suit=0; suit<4; suit++) {
				ArrayList<Card> al=dump.get(suit);
				// A suit pile with no cards needs the base rank; after each card the needed rank
				// is its value plus one, or 1 after a king, so a pile holding 4, 5, 6 needs 7.
				dumpValue[suit]=dumpVal1;
				line=in.readLine();
				sa = line.split(";");
				for(int i=1; i<sa.length; i++) {
					int nr=Integer.parseInt(sa[i]);
					Card card=origdeck.get(nr);
					al.add(card);
					card.heap='D';
					cardsLeft--;
					if(card.value==13) dumpValue[suit]=1; else dumpValue[suit]=card.value+1;
					card.turn(true, true);
					card.tX=suit*B.dX+B.colX; card.tY=B.bankY; 
					card.toFront(); 
					cardsToMove.add(card);
				}
			}
			
			// The move header is count;moveNr, followed by count lines of colon-separated fields;
			// colons are used because the card list inside a move already uses semicolons.
			line=in.readLine();
			sa = line.split(";");
			int n=Integer.parseInt(sa[0]);
			int mn=Integer.parseInt(sa[1]);
			for(int i=0; i<n; i++) {
				line=in.readLine();
				sa = line.split(":");
				char fh=sa[0].charAt(0);
				char th=sa[1].charAt(0);
				int fc=Integer.parseInt(sa[2]);
				int tc=Integer.parseInt(sa[3]);
				// sa[4] contains semicolon-delimited list of cards
				int prevFlag=Integer.parseInt(sa[5]);
				// Assigning lastMove on every line matters: a move with prevFlag 2 sets next on
				// the previously added Move, rebuilding the chained groups that undo and redo
				// treat as one step.
				lastMove=addMove(fh,th,fc,tc,sa[4],prevFlag);
			}
			// addMove has advanced moveNr to the last loaded move; the saved value restores the
			// position after any undos, so later moves stay redoable.
			moveNr=mn;
			if(moveNr>-1) lastMove=moveList.get(moveNr);

			in.close();
			// Deleting the file means the next checkSaved finds no saved game unless saveGame
			// writes one again.
			if(!gameFile.delete()) System.out.println("Delete failed");
			
			// set initial values:
			for(int i=0; i<4; i++) B.dValues[i].setText(cardname[dumpVal1]);
			score=save_s;
			elapsedTime=save_et;
			M.scorePanel.gamenr.setText(Integer.toString(gamenr));
			M.scorePanel.setScore();
			
			// mCount 20 makes restartTiming move every card in 20 equal steps, with the shuffle
			// sound on the first.
			mCount=20;
			restartTimer.play();
		}
		catch(IOException ex) {
			ex.printStackTrace();
			M.showMessage(T.get(21));
		}
	}
	
	//------------------------------------------------------------------------
	
	public void saveGame() {
		// export game data to save file
		try {
			// Writes the format that loadGame reads: game number, score, elapsed seconds and base
			// rank, then one labelled line per pile with card numbers, then the move list.
			File gameFile=new File(M.cDir+gameFileName);
			PrintWriter out = new PrintWriter(gameFile);
			out.println(gamenr);
			out.println(score);
			out.println(elapsedTime);
			out.println(dumpVal1);
			
			String line="B";
			for(int i=0; i<bank.size(); i++) {
				Card card=bank.get(i);
				line+=(";"+card.nr);
			}
			out.println(line);
			
			line="P";
			for(int i=0; i<preview.size(); i++) {
				Card card=preview.get(i);
				line+=(";"+card.nr);
			}
			out.println(line);
			
			line="R";
			for(int i=0; i<reserv.size(); i++) {
				Card card=reserv.get(i);
				line+=(";"+card.nr);
			}
			out.println(line);
			
			for(int col=0; col<4; col++) {
				line=col+"";
				ArrayList<Card> al=cols.get(col);
				for(int row=0; row<al.size(); row++) {
					Card card=al.get(row);
					line+=(";"+card.nr);
				}
				out.println(line);
			}
			
			for(int suit=0; suit<4; suit++) {
				line=suit+"";
				ArrayList<Card> al=dump.get(suit);
				for(int i=0; i<al.size(); i++) {
					Card card=al.get(i);
					line+=(";"+card.nr);
				}
				out.println(line);
			}
			
			line=String.format("%d;%d",moveList.size(),moveNr);
			out.println(line);
			// Moves are removed from moveList as they are written, so the in-memory history is
			// empty after a save.
			while(moveList.size()>0) {
				Move m=moveList.remove(0);
				int prevFlag;
				// prevFlag 2 marks a move chained to the one before it and 1 a move that stands
				// alone; Move's constructor reads it the same way on load.
				if(m.prev) prevFlag=2; else prevFlag=1;
				line=String.format("%c:%c:%d:%d:%s:%d",m.fromHeap,m.toHeap,
					m.fromCol,m.toCol,m.cnr,prevFlag);
				out.println(line);
			}
			out.close();
		}
		catch(IOException ex) {
			ex.printStackTrace();
			M.showMessage("Cannot write saved game file!");
		}
	}
	
	//------------------------------------------------------------------------
	
	public void initGame() {
		// Shuffling comes first because boardInit fills the bank from deck. The resets below set
		// the score to startScore, the clock to zero and the history to empty with moveNr -1
		// before either path runs.
		shuffleDeck();
		cardsLeft=52;
		score=startScore;
		elapsedTime=0;
		moveNr=-1;
		moveList.clear(); markNr=-1;
		lastMove=null;
		boardInit();
		
		game_state=NOT_STARTED;
		M.showMessage("");

		dealcount=0; dealcol=0;

		// A pending saved game replaces the deal; otherwise dealCards starts the deal animation.
		if(restart) {
			loadGame();
		}
		else {
			dealCards();
		}
	}
	
	/**
	 * A new game draws a game number from a time seed, then the generator is reseeded with that
	 * number, so the deck order depends only on gamenr and on the shuffle method chosen by
	 * javaShuffle.
	 */
	public void shuffleDeck() {
		deck.clear();
		if(!restart) {
			rn.setSeed(System.currentTimeMillis());
			// nextInt(99999999) yields a number from 0 to 99999998.
			gamenr=rn.nextInt(99999999);
		}
		rn.setSeed(gamenr);
		if(javaShuffle) {
			cardnr=0;
			while(cardnr<52) { deck.add(origdeck.get(cardnr)); cardnr++; }
			Collections.shuffle(deck,rn);
		}
		else {
			int n;
			ArrayList<Card> myDeck=new ArrayList<Card>();
			cardnr=0;
			while(cardnr<52) { myDeck.add(origdeck.get(cardnr)); cardnr++; }
			// Draws one random remaining card per round and appends it to deck, 52 draws in all,
			// until myDeck is empty.
			while(myDeck.size()>0) {
				n=rn.nextInt(myDeck.size());
				deck.add(myDeck.remove(n));
			}
		}
		M.scorePanel.gamenr.setText(Integer.toString(gamenr));
	}

	public void boardInit() {
		int i;

		for(i=0; i<4; i++) {
			ArrayList<Card> al = cols.get(i);
			al.clear(); 
			// findMove treats a WHITE column as accepting any card.
			lastcc[i]=WHITE; lastcv[i]=0;
			al=dump.get(i);
			al.clear();
			dumpValue[i]=0;
			B.dValues[i].setVisible(true);
		}
		// The manual dump button is shown only when automatic dumping is off.
		B.btnDump.setVisible(!autoDump);
		updateScore();

		if(mark1sw) B.clearMarkers();

		bank.clear();
		preview.clear();
		reserv.clear();

		// On a fresh game all 52 cards go face down onto the bank in deck order, so the last deck
		// card is on top and is dealt first. A restart leaves the bank empty for loadGame to fill.
		if(!restart) {
			for(i=0; i<52; i++) {
				Card c=deck.get(i);
				cardToBank(c);
				
			}
		}
	}

	/**
	 * Takes cards from the end (top) of the bank: four to the columns, thirteen to the reserve
	 * rows, then one base card, leaving 34 in the bank. Each card is queued in cardsToDeal with a
	 * target and heap letter, and dealTiming flies them one by one.
	 */
	public void dealCards() {
		int i;
		for(i=0; i<4; i++) {
			Card c=bank.remove(bank.size()-1);
			c.tX=B.dX*i+B.colX; c.tY=B.colY;
			c.col=i; c.heap='C';
			cardsToDeal.add(c);
		}
		for(i=0; i<13; i++) {
			Card c=bank.remove(bank.size()-1);
			c.tX=B.prevX; c.tY=B.resdY*i+B.colY; c.heap='R';
			cardsToDeal.add(c);
		}
		Card c=bank.remove(bank.size()-1);
		// The base card's rank becomes the starting rank for all four suit piles, and the card
		// lands on its own suit's pile because its x uses si.
		for(i=0; i<4; i++) dumpValue[i]=c.value;
		c.heap='D';
		c.tX=B.dX*c.si+B.colX; c.tY=B.bankY;
		cardsToDeal.add(c);
		dealTimer.play();
	}
	
	/**
	 * Called by restartTiming once every restored card has landed: it switches to PLAYING, starts
	 * the clock, turns the reserve's top card face up and runs checkAll to mark moves.
	 */
	public void restoreFix() {
		int n;
		restart=false;
		game_state=PLAYING;
		M.newBtn.setVisible(false);
		M.quitBtn.setVisible(true);
		M.navPanel.setButtons();
		M.navPanel.setVisible(true);
		eTimer.play();
		B.adjustPreview('A');
		n=reserv.size();
		if(n>0) {
			Card c=reserv.get(n-1);
			c.turn(true, false);
		}
		checkAll();
	}
	
	/**
	 * Places the card face down and not draggable at the bank position at once, without animation.
	 */
	public void cardToBank(Card c) {
		bank.add(c);
		c.heap='B';
		c.turn(false, false);
		c.moveable=false;
		c.setCursor(M.hand);
		c.cX=B.bankX; c.cY=B.bankY;
		c.relocate(c.cX, c.cY);
		c.toFront();
	}

	/**
	 * col 99 puts preview cards outside the 0 to 3 column range.
	 */
	public void cardToPreview(Card c) {
		preview.add(c);
		c.heap='P'; c.col=99;
		c.turn(true, false);
		c.moveable=false;
		c.setCursor(M.nohand);
		c.cX=B.prevX; c.cY=B.bankY;
		c.relocate(c.cX, c.cY);
		c.toFront();
	}
	
	public void cardFromPreview(Card c) {
		preview.remove(c);
	}

	/**
	 * Sets the suit's needed rank to the card's value plus one, wrapping to 1 after a king, and
	 * counts the card as dumped, which adds 20 to the score.
	 */
	public void cardToDump(Card c) {
		ArrayList<Card> al=dump.get(c.si);
		al.add(c);
		if(c.value==13) dumpValue[c.si]=1; else dumpValue[c.si]=c.value+1;
		c.turn(true, false);
		c.moveable=false;
		c.setCursor(M.nohand);
		c.cX=c.si*B.dX+B.colX; c.cY=B.bankY;
		c.relocate(c.cX, c.cY);
		c.heap='D';
		c.toFront();
		cardsLeft--;
		updateScore();
	}

	/**
	 * Reverses cardToDump's rank step: removing a 5 sets the needed rank back from 6 to 5, and
	 * removing a king sets it from 1 back to 13.
	 */
	public void cardFromDump(Card c) {
		ArrayList<Card> al=dump.get(c.si);
		al.remove(c);
		if(c.value==13) dumpValue[c.si]=13; else dumpValue[c.si]--;
		cardsLeft++;
		updateScore();
	}

	/**
	 * Uses the column's size before adding as the row, so the card sits one spacing step below the
	 * current last card.
	 */
	public void cardToColumn(Card c) {
		ArrayList<Card> al=cols.get(c.col);
		c.heap='C';
		c.cX=B.mx[c.col]; c.cY=(al.size()*B.coldY[c.col])+B.colY;
		c.relocate(c.cX, c.cY);
		c.turn(true, false);
		c.toFront();
		al.add(c);
	}

	public void cardFromColumn(Card c) { }
	
	/**
	 * Only the newest reserve card shows its face; the one beneath is turned face down.
	 */
	public void cardToReserv(Card c) {
		reserv.add(c);
		c.toFront();
		c.moveable=false;
		c.setCursor(M.nohand);
		c.turn(true,  false);
		if(reserv.size()>1) {
			Card r=reserv.get(reserv.size()-2);
			r.turn(false, false);
		}
	}

	/**
	 * The card underneath becomes the face-up top again.
	 */
	public void cardFromReserv(Card c) {
		reserv.remove(c);
		if(reserv.size()>0) {
			Card r=reserv.get(reserv.size()-1);
			r.turn(true, false);
		}
	}

	/**
	 * Moves up to nPrev cards from the bank top toward the preview; with nPrev 3 and two cards in
	 * the bank, only two move. The move stores the card count in fromCol and the numbers in flight
	 * order, and prevTiming adds each card to preview as it lands.
	 */
	public void flipPreview() {
		int n=nPrev;
		String cnr="";
		B.adjustPreview('1');
		while(bank.size()>0 && n>0) {
			Card c=bank.remove(bank.size()-1);
			c.tX=B.prevX; c.tY=B.bankY;
			cardsToMove.add(c);
			if(cnr!="") cnr+=";";
			cnr+=c.nr;
			n--;
		}
		if(cardsToMove.size()>0) {
			if(!navigating) lastMove=addMove('B','P',cardsToMove.size(),0,cnr,1);
			mCard=null;
			prevTimer.play();
		}
	}
	
	/**
	 * Acts only while playing, with the bank empty and the preview not empty. Popping the preview
	 * top first reverses the pile, so the preview's first card ends on top of the bank and the
	 * next pass deals in the same order. The card list "0" and toCol 66 mark this move for
	 * undoMove and redoMove.
	 */
	public void flipBank() {
		Card c=null;
		
		if(game_state!=PLAYING) return;
		
		if(bank.size()>0) return;
		if(preview.size()==0) return;
		
		if(!navigating) lastMove=addMove('P','B',preview.size(),66,"0",1);
		while(preview.size()>0) {
			c=preview.remove(preview.size()-1);
			cardToBank(c);
		}
		updateScore();
	}
		
	/**
	 * Fills at most one empty column per call, the lowest-numbered, with the reserve's top card,
	 * returns true and lets reservTiming animate it. When the card lands, reservTiming calls
	 * checkAll again, which fills the next empty column.
	 */
	public boolean fillFromReserv() {
		boolean rc=false;
		for(int i=0; i<4; i++) {
			ArrayList<Card> al = cols.get(i);
			if(al.size()==0 && reserv.size()>0) {
				rCard=reserv.get(reserv.size()-1);
				rCard.col=i;
				cardFromReserv(rCard);
				// prevFlag 2 chains this refill to the previously recorded move, so one undo
				// reverts both.
				if(!navigating) lastMove=addMove('R','C',0,i,Integer.toString(rCard.nr),2);
				rCount=5;
				reservTimer.play();
				rc=true;
				break;
			}
		}
		return rc;
	}

	//-----------------------------------------------------------------
	
	public void checkAll() {
		// After a refill starts, the rest of the check is left to the checkAll that reservTiming
		// runs once the card lands.
		if(fillFromReserv()) return;
		
		B.clearMarkers();

		if(autoDump) {
			// sendToDump removes dumpable cards from their lists before the checks below, so the
			// marks describe the board after those cards are dumped.
			sendToDump();
		}
		// With cardsLeft 0 every card has landed on a suit pile and there is nothing left to mark.
		if(cardsLeft==0) return;	// won

		if(testsw) {
			if(bank.size()>0) {
				Card c=bank.get(bank.size()-1);
				System.out.println(String.format("Bank size=%d top=%s\n",bank.size(),c.cval));
			}
			else System.out.println("Bank empty\n");
		}
		
		// Columns go first because checkAllColumns refreshes lastcc and lastcv, which the preview,
		// reserve and suit-pile checks compare against.
		checkAllColumns();
		checkPreview();
		checkReserv();
		checkDump();
	}
		
	/**
	 * Marks the preview's top card as draggable when it fits an empty column, fits a column top of
	 * the other color one rank higher (or a king on an ace), or is the rank its suit pile needs;
	 * against a column ending in a red 8, a black 7 qualifies.
	 */
	public Boolean checkPreview() {
		boolean rc=false;
		if(preview.size()==0) return false;
		Card c=preview.get(preview.size()-1);
		if(testsw) System.out.println(String.format("Preview size=%d top=%s\n",preview.size(),c.cval));
		for(int i=0; i<4; i++) {
			ArrayList<Card> al = cols.get(i);
			if(al.size()==0) rc=true;
			else {
				if(c.value==13) {
					if(lastcv[i]==1) {
						if(c.color!=lastcc[i]) rc=true;
					}
				}
				else {
					if(c.value==lastcv[i]-1) {
						if(c.color!=lastcc[i]) rc=true;
					}
				}
			}
		}
		if(c.value==dumpValue[c.si]) rc=true;
			
		if(rc) {
			c.moveable=true;
			c.setCursor(M.hand);
			if(mark1sw) B.pMarker.setVisible(true);
		}
		return rc;
	}

	/**
	 * Uses the same test as checkPreview, except that an empty column is not a target: its lastcv
	 * of 0 matches no rank here.
	 */
	public Boolean checkReserv() {
		boolean rc=false;
		if(reserv.size()==0) return false;
		Card c=reserv.get(reserv.size()-1);
		if(testsw) System.out.println(String.format("Reserv size=%d top=%s\n",reserv.size(),c.cval));
		for(int i=0; i<4; i++) {
				if(c.value==13) {
					if(lastcv[i]==1) {
						if(c.color!=lastcc[i]) rc=true;
					}
				}
				else {
					if(c.value==lastcv[i]-1) {
						if(c.color!=lastcc[i]) rc=true;
					}
				}
		}
		if(c.value==dumpValue[c.si]) rc=true;
			
		if(rc) {
			c.moveable=true;
			c.setCursor(M.hand);
			if(mark1sw) B.rMarker.setVisible(true);
		}
		return rc;
	}

	/**
	 * Each non-empty suit pile's top card becomes draggable back to a column when findMove finds a
	 * column for it; findMove skips its suit-pile test for these cards.
	 */
	public Boolean checkDump() {
		boolean rc=false;
		Card c=null;
		ArrayList<Card> al;
		for(int i=0; i<4; i++) {
			al=dump.get(i);
			if(testsw) System.out.println(String.format("dump%d size=%d dumpValue=%d",i,al.size(),dumpValue[i]));
			if(al.size()!=0) {
				c=al.get(al.size()-1);
				rc=findMove(c,0,false);
					if(rc) {
						c.moveable=true;
						c.setCursor(M.hand);
					}
					else {
						c.moveable=false;
						c.setCursor(M.nohand);
					}
			}
		}
		if(testsw) System.out.println("Dump checked\n");
		return rc;
	}

	/**
	 * First caches each column's top color and rank, then checks the columns that have cards;
	 * returns true if any of them has a movable card.
	 */
	public boolean checkAllColumns() {
		boolean gotMoves=false;
		for(int col=0; col<4; col++) {
			ArrayList<Card> al=cols.get(col);
			int n=al.size();
			Card c=null;
			if(n==0) { lastcc[col]=WHITE; lastcv[col]=0;}
			else {
				c=al.get(n-1);
				lastcc[col]=c.color;
				lastcv[col]=c.value;
			}
			if(testsw) System.out.println(String.format("col=%d size=%d lastcc=%c lastcv=%02d",col,n,lastcc[col],lastcv[col]));
		}
		
		for(int col=0; col<4; col++) {
			if(lastcv[col]!=0) {
				boolean rc=checkColumn(col);
				gotMoves|=rc;
			}
		}
		if(testsw) System.out.println("Columns checked\n");
		return gotMoves;
	}

	/**
	 * Tests every card from top to bottom on its own with findMove, so a card deep in a column can
	 * be draggable; createDragList then carries it along with every card below it in the list.
	 */
	public Boolean checkColumn(int col) {
		ArrayList<Card> al=cols.get(col);
		int row=al.size()-1;
		Boolean rc=false;
		Card c;
		for(; row>=0; row--) {
			c=al.get(row);
			if(findMove(c,row,false)) {
				c.moveable=true;
				c.setCursor(M.hand);
				rc=true;
			}
			else {
				c.moveable=false;
				c.setCursor(M.nohand);
			}
		}
		for(; row>=0; row--) {
			c=al.get(row);
			c.moveable=false;
			c.setCursor(M.nohand);
		}
		
		if(mark1sw) if(rc) B.cMarkers[col].setVisible(true);
		return rc;
	}

	/**
	 * Returns true when c fits a column other than its own: an empty column takes any card,
	 * otherwise the column top must be the other color and one rank higher, or an ace under a
	 * king. When mark is set, markers are shown on the fitting columns.
	 */
	public boolean findMove(Card c, int row, boolean mark) {
		boolean hasMove=false;
		boolean found;
		int col;
		for(col=0; col<4; col++) {
			if(c.heap!='C' || c.col!=col) {
				found=false;
				if(lastcc[col]==WHITE) found=true;
				else {
					if(c.value==lastcv[col]-1) {
							if(c.color!=lastcc[col]) found=true;
						}
					else if(c.value==13 && lastcv[col]==1) {
							if(c.color!=lastcc[col]) found=true;
						}
					}
				if(found) { 
					hasMove=true;
					if(mark1sw && mark) B.dMarkers[col].setVisible(true);
				}
			}
		}
		// A card not on a suit pile also counts when its rank equals both its column's top rank
		// and the rank its suit pile needs.
		if(c.heap!='D') {
			col=c.col;
			if(c.value==lastcv[col] && c.value==dumpValue[c.si]) hasMove=true;
		}
		return hasMove;
	}
	
	/**
	 * Sends one card to its suit pile without dragging; only the top card of its column, preview
	 * or reserve qualifies, and dropInDump then checks the rank. Any heap letter other than C or P
	 * is treated as the reserve.
	 */
	public void dcDump(Card c) {
		Boolean success=false;
		ArrayList<Card> pile = c.heap=='C' ? cols.get(c.col) : c.heap=='P' ? preview : reserv;
		draglist.clear();
		if(pile.indexOf(c)==pile.size()-1) draglist.add(c);	// only the top card of its pile
		success=draglist.size()>0 && dropInDump();
		if(!success) M.showMessage(T.get(22));
	}
		
	/**
	 * Dumps every column top, preview top and reserve top whose rank its suit pile needs. It
	 * repeats full passes until one finds nothing, because each dumped card can expose another.
	 * Cards leave their lists at once and wait in toDump for the animation.
	 */
	public void sendToDump() {

		if(game_state!=PLAYING) return;
		boolean found;
		do {
			found=false;
			for(int col=0; col<4; col++) {
				ArrayList<Card> al = cols.get(col);
				int row=al.size();
				if(row!=0){
					Card c=al.get(row-1);
					if(c.value==dumpValue[c.si]) {
						found=true;
						// The needed rank advances now, before the card lands, so the next test in
						// the same pass already expects the following rank; 14 wraps to 1.
						dumpValue[c.si]++;
						if(dumpValue[c.si]==14) dumpValue[c.si]=1;
						toDump.add(c);
						
						al.remove(c);
		
						lastMove=addMove('C','D',col,c.si,Integer.toString(c.nr),1);
					}
				}
			}
				if(preview.size()>0) {
					Card c=preview.get(preview.size()-1);
					if(c==null) continue;
					if(c.value==dumpValue[c.si]) {
						found=true;
						cardFromPreview(c);
						dumpValue[c.si]++;
						if(dumpValue[c.si]==14) dumpValue[c.si]=1;
						toDump.add(c);
						// Preview and reserve dumps are recorded only once some move exists
						// (moveNr 0 or more), while column dumps are always recorded.
						if(moveNr>=0) lastMove=addMove('P','D',0,c.si,Integer.toString(c.nr),1);
					}
				}
				if(reserv.size()>0) {
					Card c=reserv.get(reserv.size()-1);
					if(c!=null) if(c.value==dumpValue[c.si]) {
						found=true;
						cardFromReserv(c);
						dumpValue[c.si]++;
						if(dumpValue[c.si]==14) dumpValue[c.si]=1;
						toDump.add(c);
						if(moveNr>=0) lastMove=addMove('R','D',0,c.si,Integer.toString(c.nr),1);
					}
				}
		} while(found);
		// As in dropInDump: a running timer picks the new cards up after the card in flight.
		if(toDump.size()>0 && dumpTimer.getStatus()!=Animation.Status.RUNNING) {
			// Clearing dCard makes the freshly started dumpTiming take the first queued card on
			// its first tick.
			dCard=null;
			dumpTimer.play();
		}
	}

	//---------------------------------------------------------------------------------------

	public void createDragList(Card c) {
		// dragHeap and dragCol must be set before this call. From a column, the grabbed card and
		// all cards after it are collected in order, each saving its start position in sX/sY for a
		// failed drop; a card not found in the column leaves the list empty.
		draglist.clear();
		if(dragHeap=='C') {
			ArrayList<Card> al = cols.get(dragCol);
			int row = al.indexOf(c);
			if(row<0) return;
			while(row<al.size()) {
				Card dc=al.get(row);
				dc.sX=(int)dc.getLayoutX(); dc.sY=(int)dc.getLayoutY();
				draglist.add(dc);
				dc.toFront();
				row++;
			}
		}
		else {		// top card from preview or reserve
			c.sX=(int)c.getLayoutX(); c.sY=(int)c.getLayoutY();
			draglist.add(c);
			c.toFront();
		}
	}

	/**
	 * A drop point in the band above bankY+50 and right of colX-40 tries the suit piles; a point
	 * below colY-50 and right of colX-50 picks the nearest column.
	 */
	public void dropCards(double cX, double cY) {
		Boolean success=false;
		if(cY>0 && cY<B.bankY+50) {
			// dropped in dump?
			if(cX>B.colX-40) {
				success=dropInDump();
			}
		}
		else if(cY>B.colY-50) {		// no moves outside cols area...
			if(cX>B.colX-50) {
				// Adding 0.5 before truncating rounds to the nearest column: with colX 200 and dX
				// 100, a drop at x 260 gives 0.6+0.5 = 1.1, so column 1.
				double c=(cX-B.colX)/B.dX+0.5;
				dropCol=(int)c;
				if(dropCol>=0 && dropCol<4) {
					// The column must be flagged droppable in B.droppable; otherwise the drop
					// fails.
					if(B.droppable[dropCol]) {
						success=true;
						dropInColumn();	// column drop
						checkAll();		// restore marks
					}
				}
			}
		}
		// Every dragged card snaps back to its saved start position and the marks are rebuilt.
		if(!success) {
			while(draglist.size()>0) {
				Card c=draglist.remove(0);
				c.cX=c.sX; c.cY=c.sY;
				c.relocate(c.cX, c.cY);
			}
			M.showMessage(T.get(22));
			checkAll();			
		}
	}
	
	/**
	 * Accepts a single card whose rank its suit pile needs, queues it on toDump, advances the
	 * needed rank (14 wraps to 1) and detaches the card from its source; a multi-card drag returns
	 * false.
	 */
	private boolean dropInDump() {
		boolean rc=false;
		if(draglist.size()>1) return rc;	// only top cards to dump
		Card c=draglist.get(0);
		if(c.value==dumpValue[c.si]) {
			dumpValue[c.si]++;
			if(dumpValue[c.si]==14) dumpValue[c.si]=1;
			toDump.add(c);
			draglist.clear();
			// A running dumpTimer picks this card up after the card in flight, so the timer is
			// started only when it is idle.
			if(dumpTimer.getStatus()!=Animation.Status.RUNNING) {
				dCard=null;
				dumpTimer.play();
			}
			switch(c.heap) {
				case 'C':
					ArrayList<Card> al = cols.get(c.col);
					al.remove(c);
					checkSw=true;	// column spacing is adjusted after dumping
					break;
				case 'P':
					preview.remove(c);
					break;
				case 'R':
					cardFromReserv(c);
					break;
			}
			// The move is recorded with the card's own heap letter and col as its source, so undo
			// knows where to return it.
			lastMove=addMove(c.heap,'D',c.col,c.si,Integer.toString(c.nr),1);
			rc=true;
		}
		return rc;
	}
	
	/**
	 * Detaches the dragged cards from their source, appends them to dropCol in drag order and
	 * records one move listing all their numbers, which undo and redo walk in that order.
	 */
	private void dropInColumn() {
		String cnr="";
		Card c = draglist.get(0);
		switch(c.heap) {
			case 'C':
				// A column drag removes every dragged card and re-spaces the source column; the
				// other heaps supply a single card.
				ArrayList<Card> al = cols.get(dragCol);
				for(int i=0; i<draglist.size(); i++) {
					c=draglist.get(i);
					al.remove(c);
				}
				B.adjustCardSpace(dragCol);
				break;
			case 'D':
				cardFromDump(c);
				break;
			case 'P':
				cardFromPreview(c);
				break;
			case 'R':
				cardFromReserv(c);
				break;
		}

		playSound(S_CARD,false);
		ArrayList<Card> al=cols.get(dropCol);
		for(int i=0; i<draglist.size(); i++) {
			c=draglist.get(i);
			c.col=dropCol;
			cardToColumn(c);
			
			if(cnr!="") cnr+=";";
			cnr+=c.nr;
		}
		B.adjustCardSpace(dropCol);
		lastMove=addMove(dragHeap,'C',dragCol,dropCol,cnr,1);
		draglist.clear();
		M.showMessage("");
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void updateScore() {
		// The score is startScore plus 20 per dumped card minus one point per five seconds: with
		// 10 cards dumped after 100 seconds it is 1000+200-20 = 1180. Integer division drops
		// leftover seconds.
		score=startScore+(52-cardsLeft)*20-(elapsedTime/5);
		M.scorePanel.setScore();
	}
	
	/**
	 * Updates the statistics for a finished game; any state other than WIN counts as a loss and
	 * zeroes the score. currStreak is positive during a run of wins and negative during a run of
	 * losses, so a win after three losses (-3) sets it to 1.
	 */
	public void recordState() {
		if(game_state==WIN) {	
			wins++;
			wlTrend+="1";
			newHigh=false;
			if(score>highScore) {
				// A first high score above zero is stored but not flagged as new.
				if(highScore>0) newHigh=true;
				highScore=score;
			}
			if(currStreak>=0) currStreak++; else currStreak=1;
			if(currStreak>winStreak) winStreak=currStreak;
		}
		else {
			score=0;
			losses++;
			wlTrend+="0";
			if(currStreak<=0) currStreak--; else currStreak=-1;
			if(-currStreak>lossStreak) lossStreak=-currStreak;
		}
		// The trend string keeps the latest 100 results by dropping the oldest character.
		if(wlTrend.length()>100) wlTrend=wlTrend.substring(1);
		lastScore=score;
	}
	
	public void playSound(int type, boolean wait) {
		// Sound plays only when it is enabled; sthread keeps the thread returned by the player.
		if(soundsw) sthread=sound.play(type,wait,volume);
	}
	
	public void collectCards() {
		
		// Sends all 52 cards face down toward the bank in one 20-step moveCollTiming animation
		// with a 70 ms start delay.
		for(int i=0; i<origdeck.size(); i++) {
			Card c=origdeck.get(i);
			c.tX=B.bankX; c.tY=B.bankY;
			c.turn(false,false);
			cardsToMove.add(c);
		}
		M.newBtn.setVisible(true);
		M.quitBtn.setVisible(false);
		mCount=20;
		moveTimer.setDelay(Duration.millis(70d));
		moveTimer.play();
	}
	
	public void testFunc1() {
		int i;
		// Prints the bank, preview and reserve, the face-up column cards and the suit-pile tops
		// with their heap, column and movable flag.
		System.out.println("\nBank size: "+bank.size());
		for(i=0; i<bank.size(); i++) {
			Card c=bank.get(i);
			System.out.println(String.format("%s %c %d %b",c.cval,c.heap,c.col,c.moveable));
		}
		System.out.println("\nPreview size: "+preview.size());
		for(i=0; i<preview.size(); i++) {
			Card c=preview.get(i);
			System.out.println(String.format("%s %c %d %b",c.cval,c.heap,c.col,c.moveable));
		}
		System.out.println("\nReserv size: "+reserv.size());
		for(i=0; i<reserv.size(); i++) {
			Card c=reserv.get(i);
			System.out.println(String.format("%s %c %d %b",c.cval,c.heap,c.col,c.moveable));
		}
		System.out.println("\nColumns:");
		if(cols.size()>0) {
			for(int col=0; col<4; col++) {
				System.out.println(String.format("  %d: lastcc=%c lastcv=%02d",col,lastcc[col],lastcv[col]));
				ArrayList<Card> al=cols.get(col);
				if(al.size()>0) {
					for(i=0; i<al.size(); i++) {
						Card c=al.get(i);
						if(c.turned) System.out.println(String.format("     %s %c %b",c.cval,c.heap,c.moveable));
					}
				}
				else System.out.println("     empty");
			}
		}
		System.out.println(String.format("\nDump values: %d %d %d %d",
				dumpValue[0],dumpValue[1],dumpValue[2],dumpValue[3]));
		for(i=0; i<4; i++) {
			ArrayList<Card> al=dump.get(i);
			if(al.size()>0) {
				Card c=al.get(al.size()-1);
				System.out.println(String.format("   %s %c %d %b",c.cval,c.heap,c.col,c.moveable));
			}
			else System.out.println("   empty");
		}
		System.out.println("-------------------------------\n");
	}
	
	public void testFunc2() {
	}
	
	//-----------------------------------------------------------------------------------------

	public void endCleanup() { 
		// Invoked from the shutdown hook registered in the constructor.
		writeConfig(); 
	}
	
//	-----------------------------------------------------------------------------------------
	
	EventHandler<ActionEvent> dealTiming = new EventHandler<ActionEvent>() {
			// Deals one card at a time, five ticks per card, then files it by its heap letter.
			// When the queue is empty, the game switches to PLAYING, the clock starts and checkAll
			// marks the moves.
			public void handle(ActionEvent e) {
				int i;
				if(dCard==null) {
					dCard=cardsToDeal.remove(0);
					dCard.turn(true, false);
					dCard.toFront();
					dCount=5;
					dpX=dCard.tX; dpY=dCard.tY;
				}
				// Moving 1/dCount of the remaining distance with dCount 5, 4, 3, 2, 1 gives five
				// equal steps: over 100 pixels each step is 20, and the card lands exactly on its
				// target.
				dCard.cX=dCard.cX-(dCard.cX-dpX)/dCount;
				dCard.cY=dCard.cY-(dCard.cY-dpY)/dCount;
				dCard.relocate(dCard.cX, dCard.cY);
				dCount--;
				if(dCount==0) {
					switch(dCard.heap) {
					case 'C':
						cardToColumn(dCard);
						playSound(S_CARD,false);
						break;
					case 'D':
						// The base card fixes dumpVal1 and the rank labels on all four suit piles.
						dumpVal1=dCard.value;
						for(i=0; i<4; i++) B.dValues[i].setText(cardname[dumpVal1]);
						cardToDump(dCard);
						playSound(S_CARD,false);
						break;
					case 'P':
						cardToPreview(dCard);
						playSound(S_CARD,false);
						break;
					case 'R':
						cardToReserv(dCard);
						playSound(S_CARD,false);
						break;
					}	
					dCard=null;
					if(cardsToDeal.size()==0) {
						dealTimer.stop();
						// start playing -----------------
						game_state=PLAYING;
						M.navPanel.setButtons();
						M.navPanel.setVisible(true);
						eTimer.play();
						checkAll();
					}
				}
			}			
	};

	EventHandler<ActionEvent> restartTiming = new EventHandler<ActionEvent>() { // move cards to new positions
			public void handle(ActionEvent e) {
				// Moves all cards in cardsToMove together in 20 steps; pausing during the tick and
				// replaying with an 80 ms delay spaces the steps, and the last step calls
				// restoreFix.
				restartTimer.pause();
				int i;
				if(mCount==20) playSound(S_SHUFFLE,false);
				for(i=0; i<cardsToMove.size(); i++) {
					mCard=cardsToMove.get(i);
					mCard.cX=mCard.cX-(mCard.cX-mCard.tX)/mCount;
					mCard.cY=mCard.cY-(mCard.cY-mCard.tY)/mCount;
					mCard.relocate(mCard.cX, mCard.cY);
				}
				mCount--;
				if(mCount==0) {
					restartTimer.stop();
					mCard=null;
					cardsToMove.clear();
					restoreFix();
				}
				else {
					restartTimer.setDelay(Duration.millis(80d));
					restartTimer.play();
				}
			}
	};
	
	EventHandler<ActionEvent> prevTiming = new EventHandler<ActionEvent>() { // move cards to preview
			public void handle(ActionEvent e) {
				// Flies the cards queued by flipPreview one at a time, five ticks each, face up
				// and not draggable, appending each to preview as it lands; checkAll runs after
				// the last.
				if(mCard==null) {
					mCard=cardsToMove.remove(0);
					mCard.turn(true, false);
					mCard.moveable=false;
					mCard.setCursor(M.nohand);
					mCard.toFront();
					mCount=5;
					mpX=mCard.tX; mpY=mCard.tY;
				}
				mCard.cX=mCard.cX-(mCard.cX-mpX)/mCount;
				mCard.cY=mCard.cY-(mCard.cY-mpY)/mCount;
				mCard.relocate(mCard.cX, mCard.cY);
				mCount--;
				if(mCount==0) {
					mCard.heap='P';
					preview.add(mCard);
					playSound(S_CARD,false);
					mCard=null;
					if(cardsToMove.size()==0) {
						prevTimer.stop();
						B.adjustPreview('2');
						checkAll();
					}
				}
			}
	};

	EventHandler<ActionEvent> reservTiming = new EventHandler<ActionEvent>() { // move reserve card to a column
			public void handle(ActionEvent e) {
				// rCard has already left the reserve in fillFromReserv; rCount 5 marks the first
				// tick, where the target at the top of its column is fixed.
				if(rCount==5) {
					rCard.toFront();
					rCard.tX=B.dX*rCard.col+B.colX; rCard.tY=B.colY;
					rpX=rCard.tX; rpY=rCard.tY;
				}
				rCard.cX=rCard.cX-(rCard.cX-rpX)/rCount;
				rCard.cY=rCard.cY-(rCard.cY-rpY)/rCount;
				rCard.relocate(rCard.cX, rCard.cY);
				rCount--;
				if(rCount==0) {
					reservTimer.stop();
					playSound(S_CARD,false);
					cardToColumn(rCard);
					rCard=null;
					checkAll();
				}
			}
	};

	EventHandler<ActionEvent> dumpTiming = new EventHandler<ActionEvent>() { 
		public void handle(ActionEvent e) {
			// Flies queued cards to their suit piles one at a time. After the last card lands it
			// either declares a win through goTimer when none are left, or re-spaces the columns
			// if a column card was dumped and then calls checkAll.
			if(dCard==null) {
				playSound(S_DUMP,false);
				dCard=toDump.remove(0);
				dCard.tX=dCard.si*B.dX+B.colX;
				dCard.toFront();
				// With more than five cards still waiting, each card takes three ticks instead of
				// five, which speeds up long chains.
				if(toDump.size()>5) stepMax=3; else stepMax=5;
				stepCount=stepMax;
			}
			dCard.cX=dCard.cX-(dCard.cX-dCard.tX)/stepCount;
			dCard.cY=dCard.cY-(dCard.cY-B.bankY)/stepCount;
			dCard.relocate(dCard.cX, dCard.cY);
			stepCount--;
			if(stepCount==0) {
				cardToDump(dCard);
				dCard=null;
				if(toDump.size()==0) {
					dumpTimer.stop();
					if(cardsLeft==0) {
						game_state=WIN;
						goTimer.play();
					}
					else {
						if(checkSw) {
							for(int col=0; col<4; col++) B.adjustCardSpace(col);
							checkSw=false;
						}
						checkAll();
					}
				}
			}
		}
	};

	EventHandler<ActionEvent> moveTiming = new EventHandler<ActionEvent>() { // move card to card stack
			public void handle(ActionEvent e) {
				// Uses the same five-tick flight as prevTiming, but files landed cards through
				// cardToBank, cardToColumn or cardToPreview; cards with any other heap letter are
				// only moved.
				if(mCard==null) {
					mCard=cardsToMove.remove(0);
					mCard.turn(true, true);
					mCard.toFront();
					mCount=5;
					mpX=mCard.tX; mpY=mCard.tY;
				}
				mCard.cX=mCard.cX-(mCard.cX-mpX)/mCount;
				mCard.cY=mCard.cY-(mCard.cY-mpY)/mCount;
				mCard.relocate(mCard.cX, mCard.cY);
				mCount--;
				if(mCount==0) {
					switch(mCard.heap) {
					case 'B':
						cardToBank(mCard);
						playSound(S_CARD,false);
						break;
					case 'C':
						cardToColumn(mCard);
						playSound(S_CARD,false);
						break;
					case 'P':
						cardToPreview(mCard);
						playSound(S_CARD,false);
						break;
					}
					mCard=null;
					if(cardsToMove.size()==0) {
						mTimer.stop();
						checkAll();
					}
				}
			}
	};

	EventHandler<ActionEvent> moveCollTiming = new EventHandler<ActionEvent>() { // move cards to bank
			public void handle(ActionEvent e) {
				// Collects cards with the same stepping as restartTiming. When done, a set
				// spreadSw is cleared and leads either to a new game (when restart is set) or to
				// the new-game button and message; otherwise a win ends in gameOver.
				moveTimer.pause();
				int i;
				if(mCount==20) playSound(S_SHUFFLE,false);

				for(i=0; i<cardsToMove.size(); i++) {
					mCard=cardsToMove.get(i);
					mCard.cX=mCard.cX-(mCard.cX-mCard.tX)/mCount;
					mCard.cY=mCard.cY-(mCard.cY-mCard.tY)/mCount;
					mCard.relocate(mCard.cX, mCard.cY);
				}
				mCount--;

				if(mCount==0) {
					moveTimer.stop();
					cardsToMove.clear();
					if(spreadSw) {
						spreadSw=false;
						if(restart) M.newGame();
						else {
							M.newBtn.setVisible(true);
							M.showMessage(T.get(7)); 
						}
					}
					else if(game_state==WIN) M.gameOver();
				}
				else {
					moveTimer.setDelay(Duration.millis(80d));
					moveTimer.play();
				}
			}
	};

	EventHandler<ActionEvent> elapsedTiming = new EventHandler<ActionEvent>() { // elapsed time counter
		public void handle(ActionEvent e) {
			// Counts whole seconds; the score reflects them only at the next updateScore call.
			elapsedTime++;
			M.scorePanel.setTime();
		}
	};

	EventHandler<ActionEvent> gameoverTiming = new EventHandler<ActionEvent>() { // end of game handling
			public void handle(ActionEvent e) {
				// Fires once after goTimer's 300 ms period and stops itself and the clock; a state
				// still at PLAYING leads to noMoves, while LOSS or WIN leads to gameOver.
				goTimer.stop();
				eTimer.stop();
				M.navPanel.setVisible(false);
				switch(game_state) {
					case PLAYING:
						M.noMoves();
						break;
					case LOSS:
						M.gameOver();
						break;
					case WIN:
						M.gameOver();
						break;
				}
			}
	};

	// Move operations:
		
	public Move addMove(char fs,char ts,int fc,int tc,String cnr,int prevFlag) {
		// Advances moveNr and drops every move after it, so a new move after undos discards the
		// redo tail: with five moves and moveNr 2, the new move becomes number 3 and the old moves
		// 3 and 4 are gone.
		moveNr++;
		while(moveList.size()>moveNr) moveList.remove(moveList.size()-1);
		if(testsw) System.out.println(String.format("adding move nr %d: %c %c %d %d '%s' %d",moveNr,fs,ts,fc,tc,cnr,prevFlag));
		Move move=new Move(fs,ts,fc,tc,cnr,prevFlag);
		moveList.add(move);
		M.navPanel.setButtons();
		return move;
	}
	
	/**
	 * One recorded action; fromCol and toCol hold column or suit indexes, or a card count for
	 * bank-to-preview flips, and prev and next link moves that undo and redo treat as one group.
	 */
	public class Move {
		int nr;
		String cnr;		// numbers of cards affected by this move, delimited by ;
		char fromHeap;
		char toHeap;
		int fromCol;
		int toCol;
		boolean next;
		boolean prev;
		
		public Move (char fs, char ts, int fc, int tc, String cnr, int prevFlag) {
			this.nr=moveNr;
			this.cnr=cnr;
			this.fromHeap=fs;
			this.toHeap=ts;
			this.fromCol=fc;
			this.toCol=tc;
			// A chained move needs lastMove to be the move it joins, and it sets that move's next
			// flag so that redo continues past it.
			if(prevFlag>1) {
				this.prev=true;
				lastMove.next=true;
			}
			else this.prev=false;
			this.next=false;
		}
	}
		
	/**
	 * Each undoMove call lowers moveNr by at least one, so this loop ends at -1.
	 */
	public void undoAllMoves() {
		while(moveNr>=0) undoMove();
		lastMove=null;
	}

	public void undoMove() {

		// Gathers the current move and, while the gathered move is chained to its predecessor, the
		// ones before it, newest first. Each listed card is then taken off the move's target heap
		// and put back on its source heap.
		ArrayList<Move> undoList = new ArrayList<Move>();
		Move move;
		Card card,c;
		ArrayList<Card> al;
		int cnr;
		boolean adjustP=false;
		
		if(moveNr<0) return;
		do {
			move=moveList.get(moveNr);
			undoList.add(move);
			moveNr--;
		} while(move.prev);

		updateScore();
		while(undoList.size()>0) {
			move=undoList.remove(0);

			String[] sa = move.cnr.split(";");	// semicolon-delimited list of affected card indexes
			for(int j=0; j<sa.length; j++) {

				cnr=Integer.parseInt(sa[j]);
				card=origdeck.get(cnr);

				switch(move.toHeap) {	// remove from heap
					case 'B':
						// Undoing a bank refill moves all bank cards back to the preview; the loop
						// runs once because such a move's card list is "0".
						while(bank.size()>0) {
							card=bank.remove(bank.size()-1);
							cardToPreview(card);
						}
						break;
					case 'C':
						al=cols.get(move.toCol);
						al.remove(card);
						B.adjustCardSpace(move.toCol);
						break;
					case 'D':
						cardFromDump(card);
						break;
					case 'P':
						// Undoing a flip returns the preview's top card to the bank once per
						// listed card, so a flip of three cards returns three.
						card=preview.remove(preview.size()-1);
						cardToBank(card);
						adjustP=true;
						break;
				}

				switch(move.fromHeap) {	// move to heap
					case 'C':
						int fromCol = move.fromCol;
						// A source column of 10 or more means column fromCol-10, whose current top
						// card is turned face down and made undraggable before the card returns.
						if(fromCol>=10) fromCol-=10;
						al=cols.get(fromCol);
						if(move.fromCol>=10) {
							if(al.size()>0) {
								c=al.get(al.size()-1);
								c.turn(false, false);
								c.moveable=false;
								c.setCursor(M.nohand);
							}
						}
						card.col=fromCol;
						cardToColumn(card);
						B.adjustCardSpace(fromCol);
						break;
					case 'D':
						dumpValue[card.si]++;
						if(dumpValue[card.si]==14) dumpValue[card.si]=1;
						cardToDump(card);
						break;
					case 'P':
						// For an undone bank refill, the card already went to the preview in the
						// step above.
						if(move.toHeap!='B') cardToPreview(card);
						B.adjustPreview('A');
						break;
					case 'R':
						// The card is placed at the next reserve row before it becomes the face-up
						// top.
						card.cX=B.prevX;
						card.cY=B.resdY*reserv.size()+B.colY;
						card.relocate(card.cX,card.cY);
						cardToReserv(card);
						break;
				}
			}
		}
		if(adjustP) B.adjustPreview('A');
	}
	
	/**
	 * Each redoMove call raises moveNr by at least one, so this loop ends at the last move.
	 */
	public void redoAllMoves() {
		while(moveNr<moveList.size()-1) redoMove();
		lastMove=null;
	}

	public void redoMove() {
		// Mirrors undoMove forward: it advances through the move and any following moves linked by
		// next, then moves each listed card from the source heap to the target heap.
		ArrayList<Move> redoList = new ArrayList<Move>();
		Move move;
		Card card;
		ArrayList<Card> al;
		int col,cnr;
		boolean adjustP=false;
		
		if(moveNr==moveList.size()-1) return;
		do {
			moveNr++;
			move=moveList.get(moveNr);
			redoList.add(move);
		} while(move.next);

		while(redoList.size()>0) {
			move=redoList.remove(0);
			
			String[] sa = move.cnr.split(";");	// semicolon-delimited list of affected card indexes
			for(int j=0; j<sa.length; j++) {

				cnr=Integer.parseInt(sa[j]);
				card=origdeck.get(cnr);
				
				col=move.fromCol;
				switch(move.fromHeap) {		// remove card from heap
					// A flip re-applies one bank-top card per listed number rather than the listed
					// card itself.
					case 'B':
						card=bank.remove(bank.size()-1);
						cardToPreview(card);
						adjustP=true;
						break;
					case 'C':
						al=cols.get(col);
						al.remove(card);
						B.adjustCardSpace(col);
						break;
					case 'D':
						cardFromDump(card);
						break;
					case 'P':
						// For a refill (toCol 66) the preview cards stay in place because flipBank
						// below moves them all; flipBank records a new move unless navigating is
						// set.
						if(move.toCol!=66) {
							preview.remove(card);
							adjustP=true;
						}
						break;
					case 'R':
						cardFromReserv(card);
					break;
				 }

				col=move.toCol;
				switch(move.toHeap) {		// add card to heap
					case 'B':
						flipBank();	// back from preview to bank
						break;
					case 'C':
						card.col=col;
						cardToColumn(card);
						B.adjustCardSpace(col);
						break;
					case 'D':
						card.col=col;
						dumpValue[card.si]++;
						if(dumpValue[card.si]==14) dumpValue[card.si]=1;
						cardToDump(card);
						break;
				}
			}
		}
		if(adjustP) B.adjustPreview('A');
		updateScore();
	}
	
	public void returnMark() {
		// Steps back or forward until moveNr equals markNr; only after undoing steps does
		// sendToDump re-dump what the restored position allows.
		if(markNr<0 || markNr>=moveList.size()) return;
		if(markNr<moveNr) while(markNr<moveNr) undoMove();
		else {
			while(moveNr<markNr) redoMove();
			return;
		}
		sendToDump();
	}

	public void listMoves() {
			// Prints each move's fields and links, then the history size and the current moveNr.
			for(int i=0; i<moveList.size(); i++) {
				Move m=moveList.get(i);
				System.out.println(String.format("Move nr %d: card=%s from=%c to=%c fCol=%d tCol=%d next=%b prev=%b",
					m.nr,m.cnr,m.fromHeap,m.toHeap,m.fromCol,m.toCol,m.next,m.prev));
			}
			System.out.println(String.format("moveList size=%d moveNr=%d",moveList.size(),moveNr));
	}
	
	//-------------------------------------------------------------------------------------------------
	
}
