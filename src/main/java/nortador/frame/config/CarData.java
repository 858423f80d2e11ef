/*
 * Holds one vehicle's record and parses its line field, a comma-separated list of from-to number
 * pairs, into LineItem objects. getLines() caches the parsed list on first use and does not notice
 * later changes to line, so resetCacle must be called after assigning line. getLinesString writes
 * a list back in the same text form.
 */
package nortador.frame.config;

import java.util.ArrayList;
import java.util.List;

public final class CarData {

	public int id = 0;
	public int tag;
	public String carNumber;
	public String carType;
	public double length;
	public double tonnage;
	public String line;
	public String path;
	public String fdjh;
	public String remark;
	public String idCards;
	public String realName;

	/**
	 * Copies every field except idCards and realName, and drops the cached lines so they are
	 * reparsed from the copied line.
	 */
	public void clone(CarData source) {
		if (source != null) {
			this.id = source.id;
			this.tag = source.tag;
			this.carNumber = source.carNumber;
			this.carType = source.carType;
			this.length = source.length;
			this.tonnage = source.tonnage;
			this.path = source.path;
			this.line = source.line;
			this.fdjh = source.fdjh;
			this.remark = source.remark;
			this.lines = null;
		}
	}

	private List<LineItem> lines = null;

	public void resetCacle() {
		lines = null;
	}

	public List<LineItem> getLines() {
		if (lines == null)
			lines = getLines(line);
		return lines;
	}

	/**
	 * Pieces without exactly one dash are skipped, and halves that don't parse become 0. Example:
	 * "3-7,x,a-9" yields 3-7 and 0-9.
	 */
	public static List<LineItem> getLines(String line) {
		List<LineItem> lines = new ArrayList<LineItem>();
		String v = line;
		if (v != null && v.length() > 0) {
			String[] items = v.split(",");
			for (int i = 0; i < items.length; i++) {
				String[] value = items[i].split("-");
				if (value.length == 2) {
					LineItem item = new LineItem();
					item.from = strToInt(value[0], 0);
					item.to = strToInt(value[1], 0);
					lines.add(item);
				}
			}
		}
		return lines;
	}

	public static String getLinesString(List<LineItem> lines) {
		String v = "";
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				LineItem item = lines.get(i);
				if (item != null) {
					if (i == 0)
						v = String.format("%d-%d", item.from, item.to);
					else
						v += "," + String.format("%d-%d", item.from, item.to);
				}

			}
		}
		return v;
	}

	/**
	 * Integer.valueOf throws for null, empty, spaced or non-numeric text, and any such failure
	 * returns defaultValue.
	 */
	public static int strToInt(String value, int defaultValue) {
		int v = defaultValue;
		try {
			v = Integer.valueOf(value);
		} catch (Exception e) {
		}
		return v;
	}

	// 路段元数据
	public static class LineItem {
		public int from;
		public int to;
		public boolean hasNewMessage;
		public int lasttts;
		public int lasttag;
		public int tag;
		public int cat;
		public boolean mute;

		/**
		 * Pulls lasttag down to tag if it is ahead, then returns the gap capped at 99. Example:
		 * tag 150 with lasttag 20 returns 99; lasttag 200 is reset to 150 and returns 0.
		 */
		public int getNewMsg() {
			if (this.lasttag > this.tag)
				this.lasttag = this.tag;
			return this.tag - this.lasttag > 99 ? 99 : this.tag - this.lasttag;
		}
	}

	@Override
	public String toString() {
		return "CarData [id=" + id + ", tag=" + tag + ", carNumber="
				+ carNumber + ", carType=" + carType + ", length=" + length
				+ ", tonnage=" + tonnage + ", line=" + line + ", path=" + path
				+ ", fdjh=" + fdjh + ", remark=" + remark + ", lines=" + lines
				+ "]";
	}
}
