import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by the game thread of GameMIDlet. The listener chosen by Settings.getScreen()
 * is polled; onLeave is called on the listener just switched to.
 */
public interface GameListener {
    /** Called on every poll of the game thread. */
    void update();

    /** Called on the listener that has just been switched to. */
    void onLeave();

    /** Called once per painted frame. */
    void handleAction(int dt, int elapsed);

    void drawScreen(Graphics g, boolean full);

    /** Key pressed. */
    void onTouch(int keyCode, int gameAction);

    /** Key released. */
    void onKeyDown(int keyCode, int gameAction);

    void onCommand(Command c);
}
