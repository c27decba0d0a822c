/*
 * Builds a lookup of seven-value short patterns chosen by a layout name, each stored under a key
 * made from its first two values. Every non-empty name gives four patterns with id[0] from 0 to 3
 * and, for some names, a second row of four with id[1] equal to 1. A name matching no branch
 * leaves the table empty.
 */
package unnamed;

import java.util.Hashtable;

public final class PatternTable {
	Hashtable patterns = new Hashtable();

	public String name;

	public PatternTable(String name) {
		try {
			this.name = name;
			if (name == "1*1*1") {
				this.addPattern(new short[]{0, 0, 1, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 0, 1, 0, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 1, 0, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 1, 0, 0, 0, 0});
			} else if (name == "1*2*2") {
				this.addPattern(new short[]{0, 0, 2, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 0, 2, 0, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 2, 0, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 2, 0, 0, 0, 0});
			} else if (name == "4*1*1") {
				this.addPattern(new short[]{0, 0, 1, 0, 0, 0, 0});
				// For "4*1*1", id[3] rises by 1 with each id[0], from 0 to 3.
				this.addPattern(new short[]{1, 0, 1, 1, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 1, 2, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 1, 3, 0, 0, 0});
			} else if (name == "4*2*2") {
				this.addPattern(new short[]{0, 0, 2, 0, 0, 0, 0});
				// For "4*2*2" both rows use id[2] 2 and id[3] rises by 2 per step, 0, 2, 4, 6.
				this.addPattern(new short[]{1, 0, 2, 2, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 2, 4, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 2, 6, 0, 0, 0});
				this.addPattern(new short[]{0, 1, 2, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 1, 2, 2, 0, 0, 0});
				this.addPattern(new short[]{2, 1, 2, 4, 0, 0, 0});
				this.addPattern(new short[]{3, 1, 2, 6, 0, 0, 0});
			} else if (name == "4*2*3") {
				this.addPattern(new short[]{0, 0, 1, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 0, 1, 3, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 1, 6, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 1, 9, 0, 0, 0});
				// For "4*2*3" the second row starts id[3] at 1 and steps by 3, giving 1, 4, 7, 10,
				// while the first row gives 0, 3, 6, 9.
				this.addPattern(new short[]{0, 1, 2, 1, 0, 0, 0});
				this.addPattern(new short[]{1, 1, 2, 4, 0, 0, 0});
				this.addPattern(new short[]{2, 1, 2, 7, 0, 0, 0});
				this.addPattern(new short[]{3, 1, 2, 10, 0, 0, 0});
			} else if (name == "4*2*4") {
				this.addPattern(new short[]{0, 0, 1, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 0, 1, 4, 0, 0, 0});
				this.addPattern(new short[]{2, 0, 1, 8, 0, 0, 0});
				this.addPattern(new short[]{3, 0, 1, 12, 0, 0, 0});
				// For "4*2*4" the second row repeats the first row's id[3] values 0, 4, 8, 12 but
				// with id[2] 4 instead of 1.
				this.addPattern(new short[]{0, 1, 4, 0, 0, 0, 0});
				this.addPattern(new short[]{1, 1, 4, 4, 0, 0, 0});
				this.addPattern(new short[]{2, 1, 4, 8, 0, 0, 0});
				this.addPattern(new short[]{3, 1, 4, 12, 0, 0, 0});
			}
		} catch (Exception e) {
			MainCanvas.ignore( e);
		}
		
	}

	private void addPattern(short[] id) {
		// The key is 100 times id[0] plus id[1], so {2, 1, ...} is stored under 201; two patterns
		// with the same first pair overwrite each other.
		IntKey key = new IntKey(100 * id[0] + id[1]);

		this.patterns.put(key, id);
	}
}
