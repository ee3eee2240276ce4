import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu system: listener 0. It opens the menu states it owns (3 the main menu, or the pause
 * menu while a match is paused, 13 and 14 the team lists, 15 the options, 33 and 34 the Hall of
 * Fame after a match or the career stats) and hands every other state to the game, listener 1. It also installs the
 * soft commands of the dialogs that the game and the Hall of Fame open.
 */
public final class MenuScreen implements GameListener {
    // Row actions that are not menu states.
    private static final int SEASON = -2;
    private static final int HALL_OF_FAME = -3;
    private static final int EXIT = -4;
    private static final int CONTINUE = -5;

    /**
     * Options rows: the setting, its label and the string of its first value (-1 for on and off,
     * strings 11 and 12), and the number of values. Value 0 of an on/off setting is on.
     */
    private static final int[][] OPTIONS = {
        {3, 154, -1, 2}, {18, 155, 156, 2}, {19, 121, -1, 2}, {20, 118, -1, 2}, {12, 158, 159, 4},
        {13, 163, 164, 3}, {14, 167, 168, 2}, {15, 170, 171, 3}, {16, 174, 175, 2}, {17, 177, -1, 2}
    };

    private GameView canvas;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Command[] commands;
    private Command okCommand;
    private Command backCommand;
    /** Menu state each refresh code returns to. */
    private int[] returnStates = {3, 3, 3};
    /** Menu state to open on the next update; -1 when none. */
    private int pending = 3;
    /** Action of each row of the menu on screen. */
    private int[] targets;
    /**
     * Key and command actions wait for the next update: a switch of listener made there reaches
     * the new listener's onEnter.
     */
    private boolean selectPressed;
    private boolean backPressed;
    private int changeDir;

    public MenuScreen(GameView canvas) {
        this.canvas = canvas;
    }

    public final Font getDialogFont() {
        return font;
    }

    /** Installs the soft commands of a dialog: mode 0 a list of count rows, 1 a text, 3 text entry. */
    public final void setCommands(int mode, int count, Command[] cmds) {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                canvas.removeSoftCommand(commands[i]);
            }
        }
        commands = cmds;
        for (int i = 0; i < cmds.length; i++) {
            canvas.setSoftCommand(cmds[i], null);
        }
    }

    public final void setReturnState(int code, int state) {
        returnStates[code] = state;
    }

    /**
     * Returns to the menu. From a match (listener 1) that is the pause menu: setting 7 marks the
     * match paused until CityHoops.resetRoster ends it, and setting 10 makes the roster and the
     * other screens come back to it. Otherwise the state the code was set to return to.
     */
    public final void refresh(int code) {
        if (Settings.getScreen() == 1) {
            Settings.setSlot(7, 1);
            Settings.setSlot(10, 1);
            setScreen(3);
            return;
        }
        setScreen(returnStates[code]);
    }

    /** Opens a menu state through a switch to this listener. */
    public final void setScreen(int state) {
        pending = state;
        Settings.setScreen(0);
    }

    public final void update() {
        if (selectPressed) {
            selectPressed = false;
            select();
        }
        if (backPressed) {
            backPressed = false;
            back();
        }
        if (changeDir != 0) {
            change(changeDir);
            changeDir = 0;
        }
        if (pending != -1) {
            int state = pending;
            pending = -1;
            open(state);
        }
    }

    public final void onEnter() {
    }

    private void open(int state) {
        Settings.setPage(state);
        okCommand = new Command(ResourceManager.getString(4), Command.OK, 1);
        backCommand = new Command(ResourceManager.getString(5), Command.BACK, 1);
        switch (state) {
            case 3:
                if (Settings.getSlot(7) == 1) {
                    openMenu(47, new int[]{48, 52, 45, 49}, new int[]{CONTINUE, 10, 8, 7}, false);
                } else {
                    openMenu(36, new int[]{40, 41, 42, 43, 44, 45, 46},
                            new int[]{9, SEASON, 15, 29, HALL_OF_FAME, 8, EXIT}, false);
                }
                Settings.lastResult = Settings.history[2];
                Dialogs.moveSelection(0);
                break;
            case 15:
                Dialogs.openMenu(OPTIONS.length, null, ResourceManager.getString(42), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < OPTIONS.length; i++) {
                    label(i);
                }
                setCommands(0, OPTIONS.length, new Command[]{backCommand, okCommand});
                break;
            case 13:
            case 14:
                Dialogs.openText(null, ResourceManager.getString(state == 14 ? 34 : 35), 0, 0, 0, -1, -1, null);
                Settings.lastResult = 0;
                setCommands(1, 0, new Command[]{backCommand});
                break;
            case 33:
            case 34:
                Settings.setScreen(2);
                break;
            default:
                Settings.setScreen(1);
                break;
        }
    }

    private void openMenu(int title, int[] labels, int[] actions, boolean back) {
        Dialogs.openMenu(labels.length, null, ResourceManager.getString(title), 0, 0, 0, -1, -1, null);
        for (int i = 0; i < labels.length; i++) {
            Dialogs.setItem(i, null, ResourceManager.getString(labels[i]), 0);
        }
        targets = actions;
        setCommands(0, labels.length, back ? new Command[]{backCommand, okCommand} : new Command[]{okCommand});
    }

    private void label(int row) {
        int[] o = OPTIONS[row];
        int v = Settings.getSlot(o[0]);
        Dialogs.setItem(row, null, ResourceManager.getString(o[1]) + " ["
                + ResourceManager.getString(o[2] == -1 ? 11 + v : o[2] + v) + "]", 0);
    }

    /** Steps the selected option through its values. */
    private void change(int dir) {
        int[] o = OPTIONS[Settings.lastResult];
        Settings.setSlot(o[0], (Settings.getSlot(o[0]) + dir + o[3]) % o[3]);
        label(Settings.lastResult);
    }

    /** Runs the action of the selected row. */
    private void select() {
        switch (Settings.getPage()) {
            case 3:
                Settings.history[2] = Settings.lastResult;
                int action = targets[Settings.lastResult];
                if (action == SEASON) {
                    setScreen(Settings.getSlot(8) == 1 ? 5 : 4);
                } else if (action == HALL_OF_FAME) {
                    // The table opens fresh, with nothing of a menu state drawn under it.
                    Settings.setSlot(11, 1);
                    Settings.setPage(0);
                    GameMIDlet.getInstance().hallOfFame.setReturnState(3);
                    Settings.setScreen(2);
                } else if (action == EXIT) {
                    Settings.setScreen(4);
                } else if (action == CONTINUE) {
                    Settings.setSlot(9, 1);
                    setScreen(30);
                } else {
                    setScreen(action);
                }
                break;
            case 15:
                change(1);
                break;
            default:
                // fire on a team list goes back, as the back command does
                back();
                break;
        }
    }

    private void back() {
        switch (Settings.getPage()) {
            case 15:
                setScreen(3);
                break;
            case 13:
            case 14:
                setScreen(10);
                break;
            default:
                break;
        }
    }

    public final void handleAction(int dt, int elapsed) {
    }

    public final void drawScreen(Graphics g, boolean full) {
        Dialogs.draw(g);
    }

    /** Up and down move the selection; on this listener's own screens fire selects. */
    public final void onKeyPressed(int keyCode, int gameAction) {
        boolean own = Settings.getScreen() == 0;
        int page = Settings.getPage();
        int delta = 0;
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            delta = -1;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            delta = 1;
        } else if (own && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)) {
            selectPressed = true;
            return;
        } else if (own && page == 15 && (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT
                || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)) {
            changeDir = keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT ? -1 : 1;
            return;
        }
        if (own && (page == 13 || page == 14)) {
            // The cursor of the team lists moves over the three players.
            int row = Settings.lastResult + delta;
            if (row >= 0 && row < 3) {
                Settings.lastResult = row;
            }
            return;
        }
        Dialogs.moveSelection(delta);
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }

    public final void onCommand(Command c) {
        if (c.getCommandType() == Command.BACK) {
            backPressed = true;
        } else {
            selectPressed = true;
        }
    }
}
