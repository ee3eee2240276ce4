import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by the game thread of GameMIDlet. The listener chosen by Settings.getScreen()
 * is polled; onEnter is called on the listener just switched to.
 */
public interface GameListener {
    /** Called on every poll of the game thread. */
    void update();

    /** Called on the listener that has just been switched to. */
    void onEnter();

    /** Called once per painted frame. */
    void handleAction(int dt, int elapsed);

    void drawScreen(Graphics g, boolean full);

    /** Key pressed. */
    void onKeyPressed(int keyCode, int gameAction);

    /** Key released. */
    void onKeyReleased(int keyCode, int gameAction);

    void onCommand(Command c);
}
