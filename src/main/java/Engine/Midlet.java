/*
 * Runs the MIDlet lifecycle around one shared MainCanvas and serves configuration values. On the
 * first startApp it builds the canvas, makes it current and starts it; later resumes call
 * showNotify, pauses call hideNotify, and destroyApp goes through exit to stop it. getProperty
 * tries the application property first and otherwise falls back to a key/value table parsed from a
 * bundled resource and cached in a static field.
 */
package Engine;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class Midlet extends MIDlet {
	/**
	 * Stays null when the resource is missing, so each lookup that falls through tries the load
	 * again.
	 */
	private static Hashtable properties = null;
	public static Midlet instance;
	public static MainCanvas canvas;

	public Midlet() {
		instance = this;
	}

	protected void startApp() {
		// A null current displayable means this is the first start; otherwise the app is resuming
		// from pause.
		if (Display.getDisplay(this).getCurrent() == null) {
			canvas = null;
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}

		else if (canvas != null) {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		exit();
	}

	public static String getProperty(String key) {
		try {
			String dat = instance.getAppProperty(key);
			boolean misread = false;
			if (dat != null) {
				
				for (int i = 0; i < dat.length(); i++) {
					// Any char in 0x80..0xFF marks the value for rebuilding: its bytes in the
					// default encoding are decoded again as UTF-8 at the return below.
					if ((dat.charAt(i) >= 0x80 && dat.charAt(i) <= 0xFF)) {
						misread = true;
						break;
					}
					
				}
			} else {
				// Reached only when the application property is absent; a missing key or missing
				// resource leaves dat null.
				if (properties == null) properties = loadProperties("/asjad");
				if (properties != null) {
					if (properties.containsKey(key)) {
						dat = properties.get(key).toString();
						
					} else dat = null;
					
				}
			}

			// Returns null when neither source has the key.
			if (!misread) return dat;
			return new String(dat.getBytes(), "utf-8");
		} catch (Exception e) {
			// Any exception, including a failed decode, ends in a null result.
			MainCanvas.ignore(e);
		}
		return null;
	}

	/**
	 * Reads the resource twice, first only to count its bytes, so the second pass can fill a
	 * buffer of exactly that size.
	 */
	private static Hashtable loadProperties(String path) {
		Hashtable items = new Hashtable();
		InputStream is;
		String text;
		try {
			is = Midlet.class.getResourceAsStream(path);
			if (is == null) {
				return null;
			}
			int length = 0;

			while (is.read() != -1) {
				length++;
			}

			is.close();
			is = Midlet.class.getResourceAsStream(path);
			is.skip(-1L);
			byte[] buffer = new byte[length];
			new DataInputStream(is).readFully(buffer);
			is.close();
			text = new String(buffer, "UTF-8");
			

			// Each newline-terminated line whose first colon is after position 0 becomes a trimmed
			// pair split at that first colon, so "x: 1:2\r" gives key "x" and value "1:2"; later
			// duplicates overwrite earlier ones.
			for(int i = text.indexOf("\n"); i != -1; i = text.indexOf("\n")) {
				String pair = text.substring(0, text.indexOf("\n"));
				if (pair.indexOf(":") > 0) {
					String key = pair.substring(0, pair.indexOf(":"));
					String value = pair.substring(pair.indexOf(":") + 1, pair.length());
					items.put(key.trim(), value.trim());
				}
				// Drops the consumed line and its newline, so the next indexOf sees the following
				// line.
				text = text.substring(pair.length() + 1, text.length());
			}

			// Handles a last line without a trailing newline; unlike the loop, a colon at position
			// 0 here still stores an empty key.
			if ( text.indexOf(":") != -1) {
				String key = text.substring(0, text.indexOf(":"));
				String value = text.substring(text.indexOf(":") + 1, text.length());
				items.put(key.trim(), value.trim());
			}
		} catch (java.lang.Exception e) {
			// keep whatever was parsed before the failure
		} finally {
			System.gc();

		}
		return items;
		
		
	}

	/**
	 * Nulls both fields after use, so a second call does nothing.
	 */
	public static final void exit() {
		if (canvas != null) {
			canvas.stop();
			canvas = null;
		}
		if (instance != null) {
			instance.notifyDestroyed();
			instance = null;
		}
	}
}
