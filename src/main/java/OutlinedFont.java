/*
 * Draws and measures text with the small plain system font, either outlined (black one-pixel
 * copies under white text) or plain white, both through CityHoops.drawOutlinedText. The
 * constructor takes an image and a stream but stores nothing, so the font is what gets used.
 * measureWidth also has a width-table path that applies when font is null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OutlinedFont {
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private byte[] charWidths;
    private byte charSpacing;
    private byte spaceWidth;
    public OutlinedFont(Image image, DataInputStream stream) {}

    /**
     * Four black copies offset by one pixel left, right, up and down form the outline before the
     * white text is drawn on top.
     */
    public final void drawOutlined(Graphics g, String text, int x, int y) {
        if (font != null) {
            g.setFont(font);
            g.setColor(0x000000);
            CityHoops.drawOutlinedText(g, text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            CityHoops.drawOutlinedText(g, text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            CityHoops.drawOutlinedText(g, text, x, y + 1, Graphics.LEFT | Graphics.TOP);
            CityHoops.drawOutlinedText(g, text, x, y - 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            CityHoops.drawOutlinedText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        if (font != null) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            CityHoops.drawOutlinedText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int measureWidth(String text) {
        if (font != null)
            return font.stringWidth(text);
        
        // bitmap-font fallback: printable ASCII uses the width table, everything else the space width
        int w = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c;
            // Characters '!' to '~' index charWidths from 0, so '!' uses entry 0 and '~' entry 93;
            // a space and any other character add spaceWidth only.
            if ((c = text.charAt(i)) > ' ' && c <= '~') w += charWidths[c - '!'] + charSpacing;
            else w += spaceWidth;
        }
        return w;
    }

    public final int getHeight() {
        if (font != null)
            return font.getHeight();
        // Without a font the height is reported as 0.
        return 0;
    }
}
