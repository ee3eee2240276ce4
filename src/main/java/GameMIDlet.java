/*
 * Runs a game on its own thread behind the MIDlet lifecycle. It routes keys, commands and paints
 * either to the current screen listener or, during startup, to a built-in sequence of locale
 * choice, sound choice and intro. initialize must run before start, because start, the loop and
 * the input handlers use the canvas, sound player and timing arrays that initialize creates. start
 * launches the thread. Each pass of run updates the active listener and repaints through
 * requestRepaint. Screen changes flow through Settings.getScreen, and quitting ends the loop,
 * saves the locale setting, calls saveAll and releases resources.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract MIDlet that drives one game thread. Screens are GameListener objects, and the MIDlet is
 * one too (screen 1). While startupRunning is set, no listener runs and the stateId machine (-1, 1,
 * 2, 3) runs instead.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable,
		GameListener {
	/**
	 * Created in initialize; every repaint, key translation and startup soft command goes through
	 * this canvas.
	 */
	protected GameView gameCanvas;
	protected SoundPlayer soundManager;
	protected MenuScreen menuScreen;
	/**
	 * Listener returned for screen 2; initialized after Dialogs and the menu screen exist.
	 */
	protected ScoreMenu hallOfFame;

	/**
	 * Set by destroyApp or by screen 4 in selectState; ends the loop and starts the save sequence
	 * at the end of run.
	 */
	private boolean quitting;
	private boolean started;
	/**
	 * When destroyApp has set this, run skips notifyDestroyed, since the platform is already
	 * tearing the MIDlet down.
	 */
	private boolean destroyed;
	private boolean paused;
	private boolean initialized;
	private boolean fullScreenFlag;
	/**
	 * True only inside requestRepaint, so renderFrame ignores paints the platform requests on its
	 * own.
	 */
	public boolean painting;
	/**
	 * Set by each renderFrame and cleared after handleAction, so handleAction runs at most once
	 * per painted frame.
	 */
	private boolean needsRedraw;

	/**
	 * Cleared by initialize when no stored settings exist; only then does state 1 show the locale
	 * list.
	 */
	private boolean hasSaveData;
	private boolean startupRunning;

	/**
	 * Startup state; -1 before startup begins and again after the intro ends.
	 */
	public int stateId;

	/**
	 * Command waiting to be consumed by updateState on the game thread; set by handleCommand or by
	 * the confirm key in state 1.
	 */
	private Command pendingCommand;
	private boolean menuBuilt;
	private Command primaryCommand;
	private Command secondaryCommand;
	private int menuCount;
	/**
	 * One label per locale, string 3 read in that locale, so the OK soft command shows in the
	 * highlighted language.
	 */
	String[] menuItems;
	private boolean menuLoaded;

	private Thread gameThread;
	private GameListener currentState;
	// Timing
	private int elapsedTotal;
	/**
	 * frameSamples holds the last 8 capped frame times and sampleSum their total; elapsedTotal
	 * adds uncapped time since the last reset.
	 */
	private long lastTickTime;
	private int sampleIndex;
	private int[] frameSamples;
	private int sampleSum;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Assigned in initialize, so getInstance returns null before that.
	 */
	private static GameMIDlet instance;

	public static final GameMIDlet getInstance() {
		return instance;
	}

	/**
	 * Runs releaseAssets and closes the shared resource streams at most once; the initialized flag
	 * makes repeat calls do nothing.
	 */
	private void releaseOnce() {
		if (!this.initialized) {
			this.releaseAssets();
			ResourceManager.closeStreams();
			this.initialized = true;
		}
	}

	/**
	 * Every call, including one after pauseApp, builds and shows a new splash screen and starts
	 * its thread.
	 */
	protected final void startApp() {
		SplashCanvas sc = new SplashCanvas(this);
		sc.start();
	}

	protected final void pauseApp() {
		try {
			// Sound is stopped first; any failure is swallowed so pausing never throws to the
			// platform.
			this.soundManager.stopPlayback();
			this.paused = true;
			this.onPaused();
		} catch (Throwable e) {
		}
	}

	protected final void resumeGame() {
		try {
			if (this.stateId == -1) {
				this.onResumed();
			}
			Settings.showBackground = true;
			// Restarting the clock keeps the paused interval out of the next dt, which would
			// otherwise enter the average as a 500 ms sample.
			this.lastTickTime = System.currentTimeMillis();
			this.paused = false;
			if (this.stateId != -1) {
				Dialogs.moveSelection(0);
			}
		} catch (Throwable e) {
		}
	}

	protected final void destroyApp(boolean unconditional) {
		try {
			this.destroyed = true;
			this.quitting = true;
			// join waits until the loop has seen quitting and finished its save sequence.
			if (this.gameThread != null) {
				this.gameThread.join();
				this.gameThread = null;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Each pass computes a smoothed dt, updates the selected listener and selects again, because
	 * update may switch screens. On a switch, the new listener gets onEnter and timing restarts,
	 * so the switch is not counted as frame time.
	 */
	public final void run() {
		try {
			while (!this.quitting) {
				if (!this.paused) {
					// Time is sampled every unpaused pass, even when no listener is active, so the
					// average keeps tracking real frame times.
					int dt = this.computeFrameDelta();
					this.currentState = this.selectState();
					if (this.currentState != null) {
						this.currentState.update();
						// Selecting again catches a screen change that update made through
						// Settings.
						GameListener game = this.selectState();
						if (this.currentState == game) {
							if (this.currentState == this.menuScreen) {
								this.applySettings();
							}
						} else {
							if (game != null) {
								game.onEnter();
								// Timing restarts after onEnter, so time spent entering the new
								// screen is not counted as a frame.
								this.resetTiming();
							}
							this.currentState = game;
						}
						if (!this.quitting && !this.paused) {
							if (this.needsRedraw) {
								this.currentState.handleAction(dt, this.elapsedTotal);
								this.needsRedraw = false;
							}
							this.requestRepaint();
						}
					} else if (this.startupRunning) {
						// A false result means the intro just ended, so that pass does not
						// repaint.
						boolean p = this.updateState(dt, this.elapsedTotal);
						if (!this.quitting && !this.paused && p) {
							this.requestRepaint();
						}
					}
				}
				try {
					// A short sleep lets the UI thread deliver input and paints, and keeps a frame
					// from taking less than the 5 ms the match counts as its shortest.
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			// The locale in slot 2 is written to the "settings" store that initialize reads at the
			// next launch. An exception anywhere skips the remaining steps, including
			// notifyDestroyed.
			if (this.quitting) {
				this.soundManager.stopPlayback();
				DataOutputStream out = Settings
						.openOutput("settings");
				out.writeInt(Settings.getSlot(2));
				out.close();
				Settings.closeStreams();
				this.saveAll();
				this.releaseOnce();
				if (!this.destroyed) {
					this.notifyDestroyed();
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * serviceRepaints blocks until the paint finishes, so painting is true exactly while a
	 * loop-driven renderFrame runs.
	 */
	public final void requestRepaint() {
		this.painting = true;
		this.gameCanvas.repaint();
		this.gameCanvas.serviceRepaints();
		this.painting = false;
	}

	public final void renderFrame(Graphics g) {
		if (!this.painting) {
			return;
		}
		if (this.currentState != null) {
			// The overlay is drawn first, under every screen but the MIDlet's own, and only while
			// Settings.showBackground is set.
			if (this.currentState != this && Settings.showBackground) {
				this.drawOverlay(g);
			}
			this.currentState.drawScreen(g, this.fullScreenFlag);
		} else if (this.startupRunning) {
			this.renderState(g);
		}
		this.needsRedraw = true;
	}

	public final void handleKeyPressed(int key) {
		int action = 0;
		try {
			// Keys with no game action can throw here; action then stays 0.
			action = this.gameCanvas.getGameAction(key);
		} catch (Exception e) {
		}
		if (this.currentState != null) {
			this.currentState.onKeyPressed(key, action);
		} else if (this.startupRunning) {
			this.handleMenuKey(key, action);
		}
	}

	public final void handleKeyHeld(int key) {
		if (this.currentState != null) {
			this.gameCanvas.getGameAction(key);
		}
	}

	public final void handleKeyReleased(int key) {
		if (this.currentState != null) {
			this.currentState.onKeyReleased(key, this.gameCanvas.getGameAction(key));
		}
	}

	public final void handleCommand(Command cmd) {
		if (this.currentState != null) {
			this.currentState.onCommand(cmd);
		} else if (this.startupRunning) {
			// The command is consumed later by updateState. During the intro it is also delivered
			// as keyCode 53 with action 8, which state 3 forwards to onKeyPressed.
			this.pendingCommand = cmd;
			if (this.stateId == 3) {
				this.handleMenuKey(53, 8);
			}
		}
	}

	protected abstract void releaseAssets();

	protected abstract void initGame();

	protected abstract void onResumed();

	protected abstract void onPaused();

	protected abstract void onStarted();

	protected abstract void saveAll();

	protected abstract void onIntroStart();

	protected abstract void onIntroEnd();

	protected abstract boolean updateIntro(int dt, int elapsed);

	protected abstract void drawIntro(Graphics g);

	protected abstract void drawOverlay(Graphics g);

	protected abstract void applySettings();

	public abstract int[][] getLevelData();

	public abstract String getText(int level, int statIndex, int value);

	public abstract void onKeyPressed(int keyCode, int gameAction);

	private void startIntro() {
		this.onIntroStart();
	}

	private void endIntro() {
		this.onIntroEnd();
	}

	/**
	 * Only states 1 and 3 react to keys; other states ignore them.
	 */
	private void handleMenuKey(int keyCode, int gameAction) {
		switch (this.stateId) {
		case -1:
			break;
		case 0:
			break;
		case 1:
			// Moves to the next locale and stops at the last. For example, with menuCount 3 and
			// localeIndex 1, the index becomes 2 and further presses do nothing.
			if (!((keyCode != 56) && (gameAction != 6))) {
				if (Settings.localeIndex < this.menuCount - 1) {
					Settings.localeIndex++;
					Dialogs.moveSelection(1);
					// A Command's label cannot change, so the old command is removed and one with
					// the new locale's label takes its place.
					this.gameCanvas.removeSoftCommand(this.primaryCommand);
					this.primaryCommand = new Command(
							this.menuItems[Settings.localeIndex], 4, 1);
					this.gameCanvas
							.setSoftCommand(this.primaryCommand, null);
				}
			} else if (!((keyCode != 50) && (gameAction != 1))) {
				if (Settings.localeIndex > 0) {
					Settings.localeIndex--;
					Dialogs.moveSelection(-1);
					this.gameCanvas.removeSoftCommand(this.primaryCommand);
					this.primaryCommand = new Command(
							this.menuItems[Settings.localeIndex], 4, 1);
					this.gameCanvas
							.setSoftCommand(this.primaryCommand, null);
				}
			} else if (!((keyCode != 53) && (gameAction != 8))) {
				// Confirming posts the OK command, which state 1 of updateState treats as
				// accepting the highlighted locale.
				this.pendingCommand = this.primaryCommand;
			}
			break;
		case 2:
			break;
		case 3:
			this.onKeyPressed(keyCode, gameAction);
			break;
		default:
			break;
		}
	}

	/**
	 * State machine. -1 loads the intro and recurses straight into state 1 in the same tick. State
	 * 1 is locale choice, skipped when saved settings exist. State 2 is a two-way choice stored as
	 * setting 3. State 3 plays the intro until updateIntro returns false, which leads back to -1 with
	 * startupRunning cleared and screen 0.
	 */
	private boolean updateState(int dt, int elapsed) {
		boolean result = true;
		Dialogs.moveSelection(0);
		switch (this.stateId) {
		case -1:
			this.startIntro();
			this.stateId = 1;
			// The recursion lets state 1 run in the same pass that loaded the intro.
			result = this.updateState(dt, elapsed);
			break;
		case 1:
			// With stored settings the list is skipped, because ResourceManager.init has already
			// selected the saved locale from slot 2.
			if (this.hasSaveData) {
				this.stateId = 2;
				break;
			}

			// The first pass only builds the list and command; later passes wait for
			// pendingCommand.
			if (!this.menuLoaded) {
				String[] locales = ResourceManager.getLocales();
				this.menuCount = locales.length;
				this.menuItems = new String[this.menuCount];
				for (int i = 0; i < this.menuCount; i++) {
					ResourceManager.selectLocale(i);
					this.menuItems[i] = ResourceManager
							.getString(3);
				}
				Dialogs
						.openList(locales.length, null, "", 1, 0, 0,
								screenWidth, screenHeight, null);
				for (int i = 0; i < locales.length; i++) {
					Dialogs.setItem(i, null, locales[i], 0);
				}
				Settings.localeIndex = ResourceManager
						.findLocaleIndex();
				// When no locale file matches the device locale, the list starts at the first
				// entry.
				if (Settings.localeIndex == -1) {
					Settings.localeIndex = 0;
				}
				this.primaryCommand = new Command(this.menuItems[Settings.localeIndex],
						4, 1);
				this.gameCanvas.setSoftCommand(this.primaryCommand, null);
				Dialogs.moveSelection(0);
				this.menuLoaded = true;
				break;
			} else if (this.pendingCommand == null) {
				break;
			} else if (this.pendingCommand == this.primaryCommand) {
				Dialogs.close();
				this.gameCanvas.removeSoftCommand(this.primaryCommand);
				this.primaryCommand = null;
				ResourceManager.selectLocale(Settings.localeIndex);
				// Slot 2 is the value written to storage when the game quits.
				Settings.setSlot(2, Settings.localeIndex);
				this.stateId = 2;
			}
			this.pendingCommand = null;
			break;
		case 2:
			if (!this.menuBuilt) {
				this.primaryCommand = new Command(
						ResourceManager.getString(7), 4,
						1);
				this.secondaryCommand = new Command(
						ResourceManager.getString(8), 3,
						1);
				this.gameCanvas.setSoftCommand(this.primaryCommand, null);
				this.gameCanvas.setSoftCommand(this.secondaryCommand, null);
				Dialogs.openImage(
						ResourceManager
								.loadImage(Integer.MIN_VALUE), "", 1, 0, 0,
						screenWidth, screenHeight, null);
				Dialogs.setText(ResourceManager
						.getString(9));
				this.menuBuilt = true;
				break;
			} else if (this.pendingCommand == null) {
				break;
			} else if (this.pendingCommand == this.primaryCommand) {
				// Slot 3 records the choice, 0 for the first command and 1 for the second, and the
				// sound player is switched to match.
				Settings.setSlot(3, 0);
				if (this.soundManager != null) {
					this.soundManager.setEnabled(true);
				}
			} else if (this.pendingCommand == this.secondaryCommand) {
				Settings.setSlot(3, 1);
				if (this.soundManager != null) {
					this.soundManager.setEnabled(false);
				}
			}
			// Any pending command, even one matching neither, closes the dialog and moves on to
			// the intro.
			Dialogs.close();
			this.gameCanvas.removeSoftCommand(this.primaryCommand);
			this.gameCanvas.removeSoftCommand(this.secondaryCommand);
			this.primaryCommand = null;
			this.secondaryCommand = null;
			this.stateId = 3;
			break;
		case 3:
			boolean continuePlay = this.updateIntro(dt, elapsed);
			if (!continuePlay) {
				this.endIntro();
				this.stateId = -1;
				this.startupRunning = false;
				result = false;
				// Screen 0 makes the next selectState return the menu screen, which then receives
				// onEnter as a screen switch.
				Settings.setScreen(0);
			}
			break;
		default:
			break;
		}
		return result;
	}

	private void renderState(Graphics g) {
		switch (this.stateId) {
		case 0:
			break;
		case 1:
			Dialogs.paint(g);
			break;
		case 2:
			Dialogs.paint(g);
			break;
		case 3:
			this.drawIntro(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Seeding all 8 samples with 40 ms makes the first averages 320 / 8 = 40 instead of jumping
	 * from zero.
	 */
	protected final void resetTiming() {
		this.elapsedTotal = 0;
		this.lastTickTime = System.currentTimeMillis();
		this.sampleIndex = 0;
		for (int i = 0; i < 8; i++) {
			this.frameSamples[i] = 40;
		}
		this.sampleSum = 320;
	}

	// Returns the average of the last 8 frame durations (each capped at 500 ms).
	private int computeFrameDelta() {
		long now = System.currentTimeMillis();
		// Example: all samples 40, a 200 ms frame gives sum 320 - 40 + 200 = 480 and returns 60. A
		// 900 ms frame is stored as 500, but elapsedTotal receives the full 900.
		int dt = (int) (now - this.lastTickTime);
		this.elapsedTotal += dt;
		this.lastTickTime = now;
		if (dt > 500) {
			dt = 500;
		}
		this.sampleSum -= this.frameSamples[this.sampleIndex];
		this.sampleSum += dt;
		this.frameSamples[this.sampleIndex] = dt;
		// The & 7 wraps the ring index: 7 + 1 becomes 0.
		this.sampleIndex = this.sampleIndex + 1 & 7;
		return this.sampleSum >> 3;
	}

	/**
	 * Returns null while startupRunning so the state machine runs instead. Screen 4 requests quit.
	 * Screens 3 and 6 and unknown screens keep the current listener.
	 */
	private GameListener selectState() {
		if (this.startupRunning) {
			return null;
		}
		switch (Settings.getScreen()) {
		default:
			return this.currentState;
		case 0:
			return this.menuScreen;
		case 1:
			return this;
		case 2:
			return this.hallOfFame;
		case 3:
		case 6:
			return this.currentState;
		case 4:
			// Returning null with quitting set makes the loop end after this pass.
			this.quitting = true;
			return null;
		}
	}

	public abstract void update();

	public abstract void onEnter();

	public abstract void handleAction(int dt, int elapsed);

	public abstract void drawScreen(Graphics g, boolean full);

	public abstract void onKeyReleased(int keyCode, int gameAction);

	public abstract void onCommand(Command cmd);

	// Sets up timing, the canvas, the screens and the stored settings.
	public void initialize() {
		// These -1 values are replaced by resetTiming once frameSamples exists.
		this.elapsedTotal = -1;
		this.lastTickTime = -1L;
		this.sampleIndex = -1;
		this.sampleSum = -1;

		this.hasSaveData = true;

		this.stateId = -1;
		instance = this;
		try {
			this.frameSamples = new int[8];
			this.resetTiming();
			this.gameCanvas = ObjectFactory.createCanvas();
			screenWidth = gameCanvas.getWidth();
			screenHeight = gameCanvas.getHeight();
			this.soundManager = ObjectFactory.createSoundPlayer();
			// Sound stays off until the state 2 choice turns it on.
			this.soundManager.setEnabled(false);
			this.menuScreen = new MenuScreen(this.gameCanvas);
			// With no stored settings, hasSaveData is cleared and the locale list is shown.
			// Setting 2 must be loaded before ResourceManager.init, because init selects locale
			// Settings.getSlot(2).
			DataInputStream in = Settings.openInput("settings");
			if (in != null) {
				Settings.setSlot(2, in.readInt());
				in.close();
			} else {
				this.hasSaveData = false;
			}
			Settings.closeStreams();
			ResourceManager.init();
			// With only one locale file, flag 2 is set.
			if (ResourceManager.getLocales().length == 1) {
				Settings.setFlag(2, 1);
			}
			Dialogs.init(
					this.menuScreen.getDialogFont());
			Settings.setFlag(4, 1);
			this.hallOfFame = ObjectFactory.createScoreMenu();
			this.hallOfFame.init(this, this.menuScreen,
					this.gameCanvas);
			Settings.setFlag(6, 1);
		} catch (Throwable e) {
		}
	}

	/**
	 * The first call sets startupRunning before the thread starts, so the loop begins in the
	 * startup states. Later calls only resume.
	 */
	public void start() {
		try {
			if (this.started) {
				this.resumeGame();
			} else {
				this.startupRunning = true;
				this.initGame();
				this.onStarted();
				this.gameCanvas.setMidlet(this);
				this.gameCanvas.setActive(true);
				this.gameThread = new Thread(this);
				this.gameThread.start();
				this.started = true;
			}
		} catch (Throwable e) {
		}
	}
}
