/*
 * Holds one dialog in static fields and draws it. The open methods fill those fields. In list mode
 * the rows sit in items and the selected row is Settings.lastResult; in text mode the body is
 * wrapped into lines that scroll. init must run first, because wrapping, layout and drawing all
 * measure with the stored font. A footer passed to setFooter waits in nextFooter until the next
 * open takes it. moveSelection changes the selection or scroll within bounds, draw lays out title,
 * image, rows or lines and footer from the top down, and close hides the dialog and drops its
 * rows, lines and image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one dialog on screen: a title and either a list of rows, whose selected row is
 * Settings.lastResult, or a text that scrolls. Line breaks in texts are the two characters
 * backslash and n.
 */
public final class Dialogs {
    public static boolean visible;
    public static String titleText;
    public static String bodyText;
    public static int cursorRow;
    public static int cursorCol;
    public static int widthHint;
    public static int heightHint;
    /** 1 draws a dark panel under the dialog. */
    public static int shadow;
    /** Selected row, kept for reopen. */
    public static int focusValue;

    private static Font font;
    private static Image image;
    private static String[] items;
    /** The body cut into lines that fit, and the first line shown. */
    private static String[] lines;
    private static int scroll;
    private static String footer;
    private static String nextFooter;

    public static final void init(Font f) {
        font = f;
    }

    /** Opens a list of count rows, filled by setItem. */
    public static final void openList(int count, Image img, String title, int shade, int row, int col,
            int width, int height, String body) {
        open(img, title, shade, row, col, width, height, body);
        // The row array is created after open, so setItem calls must come after openList. A text
        // dialog opened later sets items back to null, which switches draw and moveSelection to
        // text mode.
        items = new String[count];
        Settings.lastResult = 0;
    }

    public static final void openMenu(int count, Image img, String title, int shade, int row, int col,
            int width, int height, String body) {
        openList(count, img, title, shade, row, col, width, height, body);
    }

    public static final void show(int count, Image img, String title, int shade, int row, int col,
            int width, int height, String body) {
        openList(count, img, title, shade, row, col, width, height, body);
    }

    /** Opens a text dialog. */
    public static final void openText(Image img, String title, int shade, int row, int col, int width,
            int height, String body) {
        open(img, title, shade, row, col, width, height, body);
        items = null;
    }

    public static final void show(Image img, String title, int shade, int row, int col, int width,
            int height, String body) {
        openText(img, title, shade, row, col, width, height, body);
    }

    public static final void openImage(Image img, String title, int shade, int row, int col, int width,
            int height, String body) {
        openText(img, title, shade, row, col, width, height, body);
    }

    /** Opens the text dialog that was on screen again, with its selection reset. */
    public static final void reopen(String title, String body, int row, int col, int width, int height,
            int shade) {
        openText(null, title, shade, row, col, width, height, body);
        Settings.lastResult = 0;
    }

    private static void open(Image img, String title, int shade, int row, int col, int width, int height,
            String body) {
        image = img;
        titleText = title;
        shadow = shade;
        cursorRow = row;
        cursorCol = col;
        widthHint = width;
        heightHint = height;
        // The pending footer is used once: it moves to this dialog and is cleared, so a later open
        // without setFooter shows no footer.
        footer = nextFooter;
        nextFooter = null;
        scroll = 0;
        // widthHint is set above, before this call, because wrapping uses width() to pick the line
        // length.
        setText(body);
        visible = true;
    }

    /** A line shown under the next dialog opened. */
    public static final void setFooter(String text, int width, Font f) {
        nextFooter = text;
    }

    public static final void setItem(int row, Image img, String text, int flags) {
        items[row] = text;
    }

    public static final void addItem(int row, Image img, String text, int flags) {
        setItem(row, img, text, flags);
    }

    public static final void setText(String text) {
        bodyText = text;
        // Lines are cut 8 pixels narrower than the dialog, which leaves the 4 pixel left margin
        // that draw uses and the same on the right. A null text gives no lines.
        lines = text == null ? new String[0] : wrap(text, width() - 8);
        scroll = 0;
    }

    public static final void showText(String text) {
        setText(text);
    }

    public static final void setBody(String text) {
        setText(text);
    }

    /** Moves the selected row, or scrolls a text, by delta. */
    public static final void moveSelection(int delta) {
        if (items != null) {
            // A move that would leave the range is dropped rather than clamped. With 3 rows and
            // row 2 selected, delta 1 gives 3, so the selection stays at 2.
            int row = Settings.lastResult + delta;
            if (row >= 0 && row < items.length) {
                Settings.lastResult = row;
            }
            focusValue = Settings.lastResult;
        } else if (lines != null) {
            // With 10 lines and 4 visible, max is 6. When the text fits, max is negative and
            // scroll ends at 0 through the second check.
            int max = lines.length - visibleLines();
            scroll += delta;
            if (scroll > max) {
                scroll = max;
            }
            if (scroll < 0) {
                scroll = 0;
            }
        }
    }

    public static final void select(int delta) {
        moveSelection(delta);
    }

    public static final boolean isOpen() {
        return visible;
    }

    public static final void close() {
        visible = false;
        items = null;
        lines = null;
        image = null;
    }

    public static final void clear() {
        close();
    }

    private static int width() {
        return widthHint > 0 ? widthHint : GameMIDlet.screenWidth;
    }

    private static int height() {
        // A hint is used only when it lies strictly between 0 and the view height; otherwise the
        // full view height applies.
        return heightHint > 0 && heightHint < GameState.viewHeight ? heightHint : GameState.viewHeight;
    }

    private static int top() {
        // The title band is always reserved, with or without a title, matching the y steps in
        // draw.
        int y = 4 + font.getHeight() + 4;
        if (image != null) {
            y += image.getHeight() + 4;
        }
        return y;
    }

    private static int visibleLines() {
        // Footer height is taken off before dividing by the row pitch. A height of 200, a 12 pixel
        // font and no image or footer give (200 - 20) / 13 = 13 lines, and the result is never
        // below 1.
        int n = (height() - top() - (footer != null ? font.getHeight() : 0)) / (font.getHeight() + 1);
        return n < 1 ? 1 : n;
    }

    /** Cuts a text into lines at the two-character breaks, and at the last space that fits. */
    private static String[] wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // The search string is the two characters backslash and n, not a newline. A text
            // ending in one yields a final empty line.
            int br = text.indexOf("\\n", start);
            String para = br < 0 ? text.substring(start) : text.substring(start, br);
            while (font.stringWidth(para) > maxWidth) {
                int cut = para.lastIndexOf(' ');
                // Steps left through the spaces until the prefix fits. The space at cut is dropped
                // from both parts.
                while (cut > 0 && font.stringWidth(para.substring(0, cut)) > maxWidth) {
                    cut = para.lastIndexOf(' ', cut - 1);
                }
                // A word wider than the line stays whole.
                if (cut <= 0) {
                    break;
                }
                out.addElement(para.substring(0, cut));
                para = para.substring(cut + 1);
            }
            out.addElement(para);
            if (br < 0) {
                break;
            }
            // Skips both characters of the break.
            start = br + 2;
        }
        String[] r = new String[out.size()];
        out.copyInto(r);
        return r;
    }

    public static final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        int w = width();
        int h = height();
        // Resets the clip to the full view width and view height, so an earlier, narrower clip
        // does not cut the dialog.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameState.viewHeight);
        if (shadow == 1) {
            g.setColor(0x101830);
            g.fillRect(0, 0, w, h);
        }
        g.setFont(font);
        int y = 4;
        if (titleText != null) {
            CityHoops.drawOutlinedText(g, titleText, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += font.getHeight() + 4;
        if (image != null) {
            g.drawImage(image, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + 4;
        }
        int lineH = font.getHeight() + 1;
        int rows = visibleLines();
        if (items != null) {
            // Rows scroll so that the selected row stays in view.
            int first = Settings.lastResult - rows + 1;
            // Once the selection passes the visible count, the window ends at the selected row.
            // With 5 rows shown and row 7 selected, rows 3 to 7 are drawn.
            if (first < 0) {
                first = 0;
            }
            for (int i = first; i < items.length && i < first + rows; i++) {
                if (i == Settings.lastResult) {
                    g.setColor(0xC04000);
                    g.fillRect(8, y - 1, w - 16, lineH);
                }
                if (items[i] != null) {
                    CityHoops.drawOutlinedText(g, items[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineH;
            }
        } else {
            // In text mode, lines are left aligned at x 4 and start at the scroll offset set by
            // moveSelection.
            for (int i = scroll; i < lines.length && i < scroll + rows; i++) {
                CityHoops.drawOutlinedText(g, lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
                y += lineH;
            }
        }
        if (footer != null) {
            CityHoops.drawOutlinedText(g, footer, w >> 1, h - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static final void paint(Graphics g) {
        draw(g);
    }
}
