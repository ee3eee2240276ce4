/*
 * Keeps a top-five table per level, stored as one record through Settings under the name "HoF",
 * and drives the screens that show it, list the levels and ask for a player name. init loads the
 * record or writes an empty one, and submitScore inserts a qualifying result and queues the
 * after-game table. Screens are requested by setting state and built by refreshMenu on the next
 * handleAction. Confirming keys or commands set backPressed, which makes handleAction run
 * applyPendingState for the screen in shownState. Leaving sets pendingReturn, which update hands
 * to the menu once.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** Hall of Fame tables. */
public final class ScoreMenu implements Renderable {

    /** Names of the entries. */
    private String[][] scores = null;
    
    /** Points. */
    private int[][][]  points = null;
    
    /** Player name. */
    private String     playerName;
    
    /** Player points. */
    private int[]      currentScore;
    /**
     * Level whose table is shown or updated; an index into levels, scores and points.
     */
    private int        selectedLevel;
    /**
     * Rank of the last submitted score: starts at 6 and falls by one for each table row it beats.
     */
    private int        placeRank;
    
    private GameMIDlet   midlet;
    private MenuScreen   menu;
    /**
     * Passed to menu.setReturnState with each return; setReturnState changes it.
     */
    private int          returnState = 3;
    /**
     * Screen that handleAction builds next, with 0 meaning nothing is pending. Values used: 2 shows
     * the table, 4 shows it after a game, 5 lists the levels, 6 asks for the name, -2 leaves.
     */
    private int          state;
    /**
     * Screen that is showing now. onKeyPressed, onCommand and applyPendingState use it to decide
     * what a key or command means.
     */
    private int          shownState;
    /**
     * State that a BACK or CANCEL command switches to: -2 leaves, and 5 returns from a table to
     * the level list.
     */
    private int          nextState;
    /**
     * Confirmation flag set by an OK command, or by key 5 or fire on the level list; handleAction
     * consumes it.
     */
    private boolean      backPressed;
    /**
     * Soft commands now on screenHost; refreshMenu removes them before building the next screen.
     */
    private Command[]    commands;
    /**
     * Set by refreshMenu when leaving; update passes it once to menu.refresh and clears it.
     */
    private int          pendingReturn = 0;
    
    /**
     * Static, so the host set by the last init is shared by all instances.
     */
    private static GameView screenHost;
    
    /**
     * When true, the next score text starts with a rank line; buildScoreText clears it, so the
     * line shows once.
     */
    private static boolean showHeader;
    /**
     * Per level, element 0 is the string id of its name and the rest are string ids of the score
     * columns.
     */
    private static int[][]  levels;
    private static Command  okCommand;
    private static Command  backCommand;
    
    /** Initialisation. */
    public final void init(GameMIDlet midlet, MenuScreen menu, GameView screenHost) {
        this.screenHost = screenHost;
        
        this.midlet = midlet;
        this.menu   = menu;
        
        Display.getDisplay(midlet);
        
        levels        = this.midlet.getLevelData();
        // Six rows per level: five are kept, and the sixth gives insertScore room to push the last
        // row out.
        scores        = new String[levels.length][6];
        // One score column per entry after the name id, with at least one column.
        int cnt       = levels[0].length - 1;
        if (cnt == 0) {
            cnt = 1;
        }
        currentScore  = new int[cnt];
        points        = new int[levels.length][6][cnt];
        
        /* Load the scores, or start them */
        try {
            DataInputStream open = null;
            // A missing or unreadable record gives null, so the table starts with empty names and
            // zero points and is saved at once.
            if ((open = Settings.openInput("HoF")) == null) {
                Settings.closeStreams();
                
                playerName  = Texts.empty;
                
                for (int m = 0; m < points.length; m++) {
                    for (int s = 0; s < points[m].length; s++) {
                        scores[m][s] = Texts.empty;
                        
                        for (int j = 0; j < points[m][s].length; j++) {
                            points[m][s][j] = 0;
                        }
                    }
                }
                
                saveScores();
            } else {
                // The probe stream is closed and loadScores reopens the record to read it.
                open.close();
                Settings.closeStreams();
                loadScores();
            }
        } catch (Exception e) {
            
        }
    }
    
    /** Save the scores. */
    private void saveScores() {
        // Writes the name, then for each level rows 0 to 4 with name and points; row 5 is never
        // stored, and the order must match loadScores. closeStreams flushes the buffered bytes
        // into record 1 of the store.
        try {
            DataOutputStream open = Settings.openOutput("HoF");
            
            open.writeUTF(playerName);
            for (int m = 0; m < levels.length; m++) {
                for (int s = 0; s < 5; s++) {
                    open.writeUTF(scores[m][s]);
                    
                    for (int j = 0; j < points[m][s].length; j++) {
                        open.writeInt(points[m][s][j]);
                    }
                }
            }
            open.close();
            Settings.closeStreams();
        } catch (Exception e) {
        }
    }
    
    /**
     * Submits a score.
     *
     * @return Place reached, or 6 if it is not in the top five.
     */
    public final int submitScore(int level, int[] playerPoints, String name) {
        showHeader    = true;
        placeRank     = 6;
        for (int i = 0; i < playerPoints.length; i++) {
            currentScore[i] = playerPoints[i];
        }
        selectedLevel = level;
        // Only the first column decides: with a fifth-row value of 10, a 12 is inserted with an
        // empty name and a 10 is not. Both cases show the after-game table (state 4).
        if (currentScore[0] > points[level][4][0]) {
            insertScore(currentScore, Texts.empty);
            state = 4;
        } else {
            state = 4;
        }
        return placeRank;
    }
    
    /**
     * Builds the screen for the pending state and records it in shownState.
     */
    private void refreshMenu() {
        // Old soft commands go first so each screen has only its own.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                screenHost.removeSoftCommand(commands[i]);
            }
            commands = null;
        }
        
        if (this.state == 5) { // Level list.
            // With a single level the list is skipped: level 0 is chosen and the table is built by
            // a recursive call.
            if (levels.length != 1) {
                int levelCount = levels.length;
                Dialogs.show(levelCount, null, ResourceManager.getString(267), 0,0,0,-1,-1, null);
                for (int i = 0; i < levelCount; i++) {
                    Dialogs.addItem(i, null,  ResourceManager.getString(levels[i][0]), 0);
                }
                // BACK from the list leaves the Hall of Fame.
                nextState   = -2;
                okCommand   = new Command(ResourceManager.getString(3),   Command.OK,     1);
                backCommand = new Command(ResourceManager.getString(5),   Command.BACK,   1);
                commands = new Command[] { okCommand, backCommand };
                menu.setCommands(0, levelCount, commands);
            } else {
                selectedLevel = 0;
                state = 2;
                refreshMenu();
            }
        } else if (this.state == 6) { // Player name.
            Dialogs.show(null, ResourceManager.getString(269), 0,0,0,-1,-1, null);
            // The edit field starts with the last stored player name; applyPendingState reads it
            // back from text 0.
            Settings.setText(0, playerName);
            okCommand   = new Command(ResourceManager.getString(4),   Command.OK, 1);
            commands = new Command[] { okCommand };
            menu.setCommands(3, 0, commands);
        } else if (this.state == 2) {
            nextState = -2;
            Dialogs.show(null, ResourceManager.getString(levels[selectedLevel][0]), 0,0,0,-1,-1, "");
            Dialogs.setBody(buildScoreText());
            new Command(ResourceManager.getString(266),   Command.OK,   1);
            backCommand = new Command(ResourceManager.getString(5),   Command.BACK,   1);
            commands = new Command[] { backCommand };
            menu.setCommands(1, 1, commands);
        } else if (this.state == 4) { // The score, shown just after a match ends.
            nextState = -2;
            Dialogs.show(null, ResourceManager.getString(levels[selectedLevel][0]), 0,0,0,-1,-1, "");
            Dialogs.setBody(buildScoreText());
            new Command(ResourceManager.getString(266),   Command.BACK,   1);
            // This command is of BACK type, so it goes through onCommand's BACK branch and sets
            // state to nextState -2, which leaves.
            okCommand   = new Command(ResourceManager.getString(5),   Command.BACK,   1);
            commands = new Command[] { okCommand };
            menu.setCommands(1, 1, commands);
        }
        // BACK on a table returns to the level list when there is more than one level, and leaves
        // otherwise.
        if (this.state == 2) {
            if (levels.length != 1) {
                nextState = 5;
            } else {
                nextState = -2;
            }
        }

        // Leaving queues a return to the menu for update instead of building a screen.
        if (this.state == -2) {
            // -2 and -1 build no screen; update later passes 2 or 1 to menu.refresh.
            pendingReturn = 2;
        }

        if (this.state == -1) {
            pendingReturn = 1;
        }
        // Recorded even for leaving states, so keys and commands act on the screen just built.
        shownState = this.state;
    }
    
    /**
     * Acts on a confirmed choice from the screen in shownState. Settings.lastResult holds the
     * index chosen in the list.
     */
    private void applyPendingState() {
        // Settings.lastResult is the list index chosen.
        int sel = Settings.lastResult;
        switch (shownState) {
            case 5: { // Level list.
                // A level choice shows that level's table next.
                selectedLevel = sel;
                state = 2;
            } break;
            case 6: { // Player name.
                // The entered name replaces playerName, the held score is inserted under it, and
                // the after-game table follows.
                state      = 4;
                playerName = Settings.getText(0);
                insertScore(currentScore, playerName);
            } break;
        }
    }
    
    /** Load the scores. */
    private void loadScores() {
        // Reads in saveScores order; a failure leaves the rest of the table as it was, with no
        // error shown.
        try {
            DataInputStream open = Settings.openInput("HoF");
            playerName  = open.readUTF();

            for (int m = 0; m < levels.length; m++) {
                for (int s = 0; s < 5; s++) {
                    scores[m][s] = open.readUTF();

                    for (int j = 0; j < points[m][s].length; j++) {
                        points[m][s][j] = open.readInt();
                    }
                }
            }

            open.close();
            Settings.closeStreams();
        } catch (Exception e) {
            
        }
    }
    
    /** Build the text that lists the scores. */
    private String buildScoreText() {
        final StringBuffer sb = new StringBuffer();
        
        // The rank line shows the place for ranks 1 to 5 and otherwise a message formatted with 5;
        // either appears only while showHeader is set.
        if (placeRank <= 5 && showHeader) {
            sb.append(ResourceManager.getFormattedString(262, new String[] { placeRank+"" })+"\\n");
        } else if(showHeader) {
            sb.append(ResourceManager.getFormattedString(263, new String[] { "5" })+"\\n");
        }

        // A column heading row is added only when the level has more than one score column.
        if (levels[selectedLevel].length > 2) {
            sb.append("  ");
            for (int i = 1; i < levels[selectedLevel].length; i++) {
                sb.append(ResourceManager.getString(levels[selectedLevel][i])+"  ");
            }
            sb.append("\\n");
        }
        // Five rows numbered from 1; midlet.getText formats each column value, and no line break
        // follows the last row.
        for (int i = 0; i < 5; i++) {
            sb.append((i+1)+".");
            for (int j = 0; j < points[selectedLevel][i].length; j++) {
                sb.append("  "+midlet.getText(selectedLevel, j, points[selectedLevel][i][j]));
            }
            if (i < 4) {
                sb.append("\\n");
            }
        }
        showHeader = false;
        return sb.toString();
    }
    
    /** Insert a score. */
    private void insertScore(final int[] playerPoints, final String name) {
        // Rows are ordered by column 0, highest first. Walking up from row 4, each beaten row
        // moves down one and placeRank falls; the score goes under the first row it does not beat,
        // or to the top. Rows 50, 40, 30, 20, 10 with score 35 move 10, 20 and 30 down, and 35
        // lands in row 2 with placeRank 3. A tie goes below the existing entry.
        boolean inserted   = false;
        // A copy is stored so later changes to currentScore don't alter the table.
        int[] pointsCopy   = new int[playerPoints.length];
        for (int h = 0; h < playerPoints.length; h++) {
            pointsCopy[h] = playerPoints[h];
        }
        for (int k = 4; k >= 0; k--) {
            if (playerPoints[0] > points[selectedLevel][k][0] && !inserted) {
                points[selectedLevel][k + 1] = points[selectedLevel][k];
                scores[selectedLevel][k + 1] = scores[selectedLevel][k];
                placeRank--;
                if (k == 0) {
                    points[selectedLevel][k] = pointsCopy;
                    scores[selectedLevel][k] = name;
                    inserted = true;
                }
            }
            if (playerPoints[0] <= points[selectedLevel][k][0] && !inserted) {
                points[selectedLevel][k + 1] = pointsCopy;
                scores[selectedLevel][k + 1] = name;
                inserted = true;
            }
        }
        // Each insert saves the whole table at once.
        saveScores();
    }
    
    public final void update() {
        // A queued return reaches the menu once and is then cleared.
        if (pendingReturn != 0) {
            menu.setReturnState(2, returnState);
            menu.refresh(pendingReturn);
            pendingReturn = 0;
        }
    }

    public final void onEnter() {
        // Settings slot 11 set to 1 opens straight on the level list without the rank line, and
        // the slot is reset to 0.
        if (Settings.getSlot(11) == 1) {
            showHeader = false;
            this.state = 5;
            Settings.setSlot(11, 0);
        }
    }

    public final void handleAction(int dt, int elapsed) {
        // The pending screen is built before input is handled.
        if (this.state != 0) { // Build the screen of the pending state.
            refreshMenu();
            this.state = 0;
        }
        // Next state of the menu navigation.
        if (backPressed) {
            // A confirmation is applied instead of passing input to the menu this time; any new
            // state is built on the next call.
            applyPendingState();
            backPressed = false;
            return;
        }
        menu.handleAction(dt, elapsed);
    }

    public final void drawScreen(Graphics g, boolean full) {
        Dialogs.draw(g);
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // Key 5 or fire: confirm on the level list.
        if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || shownState == 6) {
            menu.onKeyPressed(keyCode, gameAction);
        } else if (shownState == 5) { // Level list.
            backPressed = true;
            return;
        }
    }

    public final void onKeyReleased(int code, int action) {}

    public final void onCommand(Command c) {
        switch (c.getCommandType()) {
            // On the name screen BACK and CANCEL go to the menu; elsewhere they request nextState,
            // which is built on the next handleAction.
            case Command.BACK:
            case Command.CANCEL:
                if (shownState == 6) { // Player name.
                    menu.onCommand(c);
                    return;
                }
                state = nextState;
                break;
            case Command.OK: { // Ok.
                // OK only flags the confirmation; handleAction applies it.
                backPressed = true;
                return;
            }
        }
    }

    public final void setReturnState(int returnState) {
        this.returnState = returnState;
    }
}
