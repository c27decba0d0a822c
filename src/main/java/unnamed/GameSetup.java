/*
 * Prepares Session2 for a game: it stores the title, font and displayable, records the owner
 * MIDlet, reads the pay records, replaces the session buffer with one of capacity bytes, resets
 * the session and keeps the service code read last.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameSetup {
	public String title;

	public Displayable displayable;

	public String[] labels;

	public Font font;

	/** [0] the answer of the billing service: "2" paid, "3" not */
	public String[] result = new String[2];

	public String serviceCode;

	public GameSetup(String name, int capacity, MIDlet owner, Displayable canvas, Font font) {
		int[] money = new int[]{0, 0, 0, 0};

		int[] slot = new int[]{0, 0, 0, 0};

		this.title = name;

		this.labels = new String[2];
		this.font = font;
		Session2.midlet = owner;
		this.displayable = canvas;

		Session2.readRecord("PayLeft");
		Session2.readRecord("PayRight");
		Session2.data = null;
		Session2.data = new byte[capacity];

		Session2.reset(false);
		this.serviceCode = Session2.readRecord("SMS-ServiceCode");
	}
}
