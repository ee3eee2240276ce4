import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash screen shown at startup. It displays an image while it is shown
 * for the duration of timeoutMs and then calls launchGame().
 */
public class SplashCanvas extends Canvas implements Runnable {
	private Image splashImage;

	/**
	 * The minimum number of milliseconds that correspond to a frame. The
	 * default value is 50ms, ie. 20 fps.
	 */
	public int minFrameMs = 50;

	/**
	 * The number of milliseconds to keep the splash screen up for. The
	 * default is 2000 (2 seconds).
	 */
	public long timeoutMs = 2000;

	/**
	 * Counts only frames drawn while the canvas is shown.
	 */
	public long elapsedMs = 0;

	public static MIDlet midlet;

	/**
	 * Returns the current displayable, or null if there is none or it is the
	 * splash screen.
	 */
	public static Displayable currentNonSplashDisplayable() {
		Displayable d = Display.getDisplay(midlet).getCurrent();
		if (d != null) {
			d = ((d instanceof SplashCanvas) ? null : Display.getDisplay(
					midlet).getCurrent());
		}
		return d;
	}

	public SplashCanvas(MIDlet midlet) {
		// midlet is set before loadSplashImage, because a failed load calls
		// midlet.notifyDestroyed.
		SplashCanvas.midlet = midlet;
		loadSplashImage();
		setFullScreenMode(true);

		Display.getDisplay(midlet).setCurrent(this);
	}

	public void start() {
		new Thread(this).start();
	}

	/**
	 * The loop ends once elapsedMs passes timeoutMs. While the canvas is hidden it waits a frame at
	 * a time without advancing: a spin with no pause could go on reading a stale isShown. A 30 ms
	 * frame sleeps 20 and adds 20; a 70 ms frame adds 50. Counted time can
	 * therefore differ from wall time.
	 */
	public void run() {
		long frameStart;

		while (elapsedMs <= timeoutMs) {
			if (isShown()) {
				frameStart = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int duration = (int) (System.currentTimeMillis() - frameStart);
				if (duration < minFrameMs) {
					try {
						Thread.sleep(minFrameMs - duration);
					} catch (Exception ex) {
					}
					elapsedMs += (minFrameMs - duration);
				} else {
					elapsedMs += (minFrameMs);
				}
			} else {
				try {
					Thread.sleep(minFrameMs);
				} catch (Exception ex) {
				}
			} // isShown
		} // end of loop

		onFinish();
		try {
			// Exceptions from launchGame are swallowed, so nothing follows a failed launch.
			launchGame();
		} catch (Exception e) {
		}
	}

	/**
	 * Called when the splash screen has timed out.
	 */
	private void onFinish() {
	}

	/**
	 * Loads the splash image; every byte of the resource is stored one higher
	 * than the image data. Exits the MIDlet if loading fails.
	 */
	public void loadSplashImage() {
		try {
			InputStream i = "".getClass().getResourceAsStream("/minisoyo.pak");
			byte[] b = new byte[1024];
			int l = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((l = i.read(b)) != -1) {
				baos.write(b, 0, l);
			}
			i.close();
			byte[] imgData = baos.toByteArray();
			// Undoes the stored +1 on every byte before decoding.
			for (l = 0; l < imgData.length; l++)
				imgData[l]--;

			// decode the image
			splashImage = Image.createImage(imgData, 0, imgData.length);
		} catch (Exception exception) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Gets called once per frame. The default implementation is empty.
	 */
	public void tick() {
	}

	/**
	 * Called once the splash screen timeout has elapsed; hands control to the
	 * game MIDlet.
	 */
	public void launchGame() throws Exception {
		((CityHoops) SplashCanvas.midlet).initFields();
		((CityHoops) SplashCanvas.midlet).startGame();
	}

	/**
	 * Draws the splashImage centred on a black background.
	 */
	protected void paint(Graphics g) {
		// Clears to black first, so the screen is filled even when no image loaded.
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00FFFFFF);
		if (splashImage != null) {
			g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
