/*
 * Stand-in for org.msgpack.core.MessageMap, a class of no msgpack release that the app's image
 * upload (phb.data.PtUser, PtUserManage and phb.cet.ui_CarInfo) uses: an ordered map of named
 * values that packs itself as one msgpack map (string keys) onto a msgpack-core 0.7.1
 * MessagePacker, and reads one back from a MessageUnpacker.
 */
package org.msgpack.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.msgpack.value.BooleanValue;
import org.msgpack.value.FloatValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.RawValue;
import org.msgpack.value.Value;

public class MessageMap {

	private final LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();

	public MessageMap() {
	}

	/** Stores a String, Integer, Float, Double (or null) value under key. */
	public void put(String key, Object value) {
		items.put(key, value);
	}

	/** Stores the bytes of the file at path as a binary value; a file that can't be read is stored as nil. */
	public void putFile(String key, String path) {
		byte[] data = null;
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.isFile()) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					byte[] buf = new byte[(int) file.length()];
					int len = 0;
					int n;
					while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0)
						len += n;
					if (len == buf.length)
						data = buf;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		items.put(key, data);
	}

	/** Packs the map: a map header, then each key as a string and its value. */
	public void writeTo(MessagePacker pk) {
		try {
			pk.packMapHeader(items.size());
			for (Map.Entry<String, Object> item : items.entrySet()) {
				pk.packString(item.getKey());
				Object value = item.getValue();
				if (value == null)
					pk.packNil();
				else if (value instanceof String)
					pk.packString((String) value);
				else if (value instanceof Boolean)
					pk.packBoolean((Boolean) value);
				else if (value instanceof Integer)
					pk.packInt((Integer) value);
				else if (value instanceof Long)
					pk.packLong((Long) value);
				else if (value instanceof Float)
					pk.packFloat((Float) value);
				else if (value instanceof Double)
					pk.packDouble((Double) value);
				else if (value instanceof byte[]) {
					byte[] data = (byte[]) value;
					pk.packBinaryHeader(data.length);
					pk.writePayload(data);
				} else
					pk.packString(value.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads one msgpack map (string keys) into this map, adding to what it holds. */
	public void load(MessageUnpacker pk) throws IOException {
		int count = pk.unpackMapHeader();
		for (int i = 0; i < count; i++) {
			String key = pk.unpackString();
			items.put(key, toObject(pk.unpackValue()));
		}
	}

	// Casts instead of the asXxxValue() views: some of those throw in msgpack-core 0.7.1
	private static Object toObject(Value value) {
		switch (value.getValueType()) {
		case NIL:
			return null;
		case BOOLEAN:
			return ((BooleanValue) value).getBoolean();
		case INTEGER:
			IntegerValue i = (IntegerValue) value;
			if (i.isInIntRange())
				return i.toInt();
			return i.toLong();
		case FLOAT:
			return ((FloatValue) value).toDouble();
		case STRING:
		case BINARY:
			RawValue raw = (RawValue) value;
			return value.isStringValue() ? raw.asString() : raw.asByteArray();
		default:
			// Arrays, maps and extensions are kept in their JSON form
			return value.toJson();
		}
	}

	public boolean getBoolean(String key, boolean def) {
		Object value = items.get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true"))
				return true;
			if (s.equalsIgnoreCase("false"))
				return false;
			try {
				return Double.parseDouble(s) != 0;
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	/** The value as text, or null when the key is absent or nil. */
	public String getString(String key) {
		Object value = items.get(key);
		if (value == null)
			return null;
		if (value instanceof byte[])
			return new String((byte[]) value, java.nio.charset.Charset.forName("UTF-8"));
		return value.toString();
	}

	public int getInt(String key, int def) {
		Object value = items.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value instanceof String) {
			try {
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}
}
