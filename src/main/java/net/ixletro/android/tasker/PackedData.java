/*
 * Holds one item's values in an insertion-ordered map, and its attributes in a second map under
 * combined key-and-name strings. The item converts to and from a Bundle (toBundle and the Bundle
 * constructor) and to and from text (write and the nested Parser), recursing into nested items in
 * both directions. Reads convert what is stored: a number kept as text is parsed when asked for as
 * a number. Many methods are aliases that forward to one implementation, so a change to behaviour
 * belongs in the method they call.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The packed form of a stored item: a type name, a version and typed values under keys (strings,
 * ints, longs, booleans, doubles, floats and nested items), with optional named attributes per
 * key. Its text form is XML-like:
 * <p n="TYPE" v="VER"><e k="KEY" t="s|i|l|b|d|f">TEXT</e><e k="KEY" t="p"><p ...></p></e>
 * <a k="KEY" n="ATTR">TEXT</a></p>, with &amp; &lt; &gt; &quot; escaped. A missing value reads as
 * the given default, or as null, 0 or false.
 */
public final class PackedData {

	/**
	 * Reserved Bundle keys: the Bundle constructor does not read them as values, and it takes
	 * :attrs as the attribute bundle that toBundle writes.
	 */
	private static final String TYPE_KEY = ":type";
	private static final String VERSION_KEY = ":ver";
	private static final String ATTRS_KEY = ":attrs";

	/**
	 * Can be null, for example after reading a Bundle without :type; escape writes a null type as
	 * an empty string.
	 */
	private String type;
	private int version;
	/**
	 * A null value marks a slot reserved by declareKey; write, toBundle, getCount and has all pass
	 * over it.
	 */
	private final LinkedHashMap values = new LinkedHashMap();
	// "key\0name" -> value
	private final LinkedHashMap attributes = new LinkedHashMap();

	public PackedData(String type, int version) {
		this.type = type;
		this.version = version;
	}

	/**
	 * Rebuilds an item from its text form; throws DataParseException if the text is malformed.
	 */
	public PackedData(String text) {
		load(text);
	}

	public PackedData(Bundle bundle) {
		// A missing :type gives null and a missing :ver gives 0, the Bundle defaults.
		type = bundle.getString(TYPE_KEY);
		version = bundle.getInt(VERSION_KEY);
		for (String key : bundle.keySet()) {
			if (key.equals(TYPE_KEY) || key.equals(VERSION_KEY))
				continue;
			Object value = bundle.get(key);
			if (key.equals(ATTRS_KEY)) {
				Bundle attrs = (Bundle) value;
				// Attribute keys keep the combined key-and-name form toBundle gave them.
				for (String attrKey : attrs.keySet())
					attributes.put(attrKey, attrs.getString(attrKey));
			} else if (value instanceof Bundle)
				values.put(key, new PackedData((Bundle) value));
			else if (value != null)
				values.put(key, value);
		}
	}

	/**
	 * Reads an item stored as text in a file; a missing, unreadable or malformed file gives an
	 * empty item.
	 */
	public PackedData(File file) {
		try {
			load(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch (IOException e) {
			TaskerLog.logWarn("PackedData", file + ": " + e.toString());
		} catch (DataParseException e) {
			// The parse may already have filled part of the maps before it failed, so they are
			// cleared to leave no values.
			values.clear();
			attributes.clear();
			TaskerLog.logWarn("PackedData", file + ": " + e.toString());
		}
	}

	private void load(String text) {
		Parser parser = new Parser(text);
		parser.readItem(this);
		// Only whitespace may follow the top item: with "x" after the closing tag, pos stops short
		// of the text's length and the load throws.
		parser.skipSpace();
		if (parser.pos != text.length())
			throw new DataParseException("trailing text at " + parser.pos);
	}

	// keys ----------------------------------------------------------------------------------

	public static String indexedKey(String prefix, int index) { return prefix + index; }
	/**
	 * Each of these aliases appends the decimal index to the prefix, so ("arg", 2) gives "arg2",
	 * the same scheme putList uses.
	 */
	public static String keyFor(String prefix, int index) { return indexedKey(prefix, index); }
	public static String argKey(String prefix, int index) { return indexedKey(prefix, index); }
	public static String paramName(String prefix, int index) { return indexedKey(prefix, index); }
	public static String makeKey(String prefix, int index) { return indexedKey(prefix, index); }

	// type and version ----------------------------------------------------------------------

	public String getType() { return type; }
	public String getTagName() { return type; }
	public void setTypeName(String name) { type = name; }
	public int getVersion() { return version; }

	/**
	 * Throws UnpackException when this item is not of the expected type.
	 */
	public void checkType(String expected) {
		// A null type never matches, so an item without a type fails every check.
		if (!expected.equals(type))
			throw new UnpackException("expected " + expected + ", found " + type);
	}

	public void checkName(String expected) { checkType(expected); }
	public void expectTag(String expected) { checkType(expected); }
	public void expectType(String expected) { checkType(expected); }
	public void beginSection(String expected) { checkType(expected); }

	public int getVersion(String expected) {
		checkType(expected);
		return version;
	}

	public int readVersion(String expected) { return getVersion(expected); }

	/**
	 * The number of keys that hold a value.
	 */
	public int getCount() {
		// Declared slots are not counted: declareKey("a") followed by putInt("b", 1) gives a count
		// of 1.
		int count = 0;
		for (Iterator it = values.values().iterator(); it.hasNext(); )
			if (it.next() != null)
				count++;
		return count;
	}

	public boolean isEmpty() { return getCount() == 0; }
	public boolean has(String key) { return values.get(key) != null; }
	public boolean hasKey(String key) { return has(key); }

	/**
	 * Reserves the key's place in the order of the values without giving it a value yet.
	 */
	public void declareKey(String key) {
		// A later put on the key keeps this early position, because the map keeps a key's first
		// place when its value is replaced.
		if (!values.containsKey(key))
			values.put(key, null);
	}

	// reading -------------------------------------------------------------------------------

	public String getString(String key) {
		// Any stored value comes back as its text, so an int 5 reads as "5".
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The default applies only when the key is absent; a stored empty string is returned as it is.
	 */
	public String optString(String key, String def) { return has(key) ? getString(key) : def; }
	public String getStringOr(String key, String def) { return optString(key, def); }

	private Number getNumber(String key) {
		Object value = values.get(key);
		// Stored numbers are returned as they are; text is tried as a long and then as a double,
		// so "12" gives 12, "1.5" gives 1.5, and "abc" or "true" throws.
		if (value == null || value instanceof Number)
			return (Number) value;
		try {
			return Long.valueOf(value.toString());
		} catch (NumberFormatException e) {
		}
		try {
			return Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			throw new DataParseException(key + ": not a number: " + value);
		}
	}

	public int getInt(String key, int def) {
		Number value = getNumber(key);
		// intValue narrows, so "2.9" reads as 2 and a long beyond the int range wraps.
		return value == null ? def : value.intValue();
	}

	public int getInt(String key) { return getInt(key, 0); }
	public int getIntOr(String key, int def) { return getInt(key, def); }
	public int getIntOrDefault(String key, int def) { return getInt(key, def); }
	public int optInt(String key, int def) { return getInt(key, def); }

	/**
	 * Throws UnpackException when the key has no value.
	 */
	public int getRequiredInt(String key) {
		// A key that was only declared counts as missing here.
		if (!has(key))
			throw new UnpackException(type + ": missing " + key);
		return getInt(key);
	}

	public int requireInt(String key) { return getRequiredInt(key); }

	public long getLong(String key, long def) {
		Number value = getNumber(key);
		return value == null ? def : value.longValue();
	}

	public long getLong(String key) { return getLong(key, 0); }

	public double getDouble(String key) {
		Number value = getNumber(key);
		// An absent key reads as 0.
		return value == null ? 0 : value.doubleValue();
	}

	public float getFloat(String key, float def) {
		Number value = getNumber(key);
		return value == null ? def : value.floatValue();
	}

	public boolean getBoolean(String key, boolean def) {
		Object value = values.get(key);
		if (value == null)
			return def;
		// Text goes through Boolean.parseBoolean, which treats only "true" in any case as true, so
		// a stored "1" or an int 1 reads as false.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString());
	}

	public boolean getBoolean(String key) { return getBoolean(key, false); }
	public boolean getBool(String key) { return getBoolean(key, false); }
	public boolean getBoolOr(String key, boolean def) { return getBoolean(key, def); }

	/**
	 * An absent key gives an empty set.
	 */
	public Set getIntegerSet(String key) {
		Set set = new HashSet();
		String text = getString(key);
		// "3,5,3" gives {3, 5}, and trailing commas are dropped by split, but "3,,5" or " 3"
		// throws because an empty or spaced part is not a number.
		if (text != null && text.length() > 0)
			for (String part : text.split(","))
				try {
					set.add(Integer.valueOf(part));
				} catch (NumberFormatException e) {
					throw new DataParseException(key + ": not a number: " + part);
				}
		return set;
	}

	/**
	 * Returns the nested item under key, or null if there is none.
	 */
	public PackedData getChild(String key) {
		Object value = values.get(key);
		// A key that holds a plain value rather than a nested item also gives null.
		return value instanceof PackedData ? (PackedData) value : null;
	}

	public PackedData getPacked(String key) { return getChild(key); }
	public PackedData getPackedData(String key) { return getChild(key); }
	public PackedData get(String key) { return getChild(key); }
	public PackedData getParam(String key) { return getChild(key); }
	public PackedData getNode(String key) { return getChild(key); }
	public PackedData getBundle(String key) { return getChild(key); }

	/**
	 * The NUL separator keeps each name of a key apart; an unknown pair gives null.
	 */
	public String getAttribute(String key, String name) { return (String) attributes.get(key + '\0' + name); }

	// writing -------------------------------------------------------------------------------

	private void putValue(String key, Object value) {
		// A null value removes the key along with any slot declared for it; replacing an existing
		// key keeps its place in the order.
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	/**
	 * A null value removes the key.
	 */
	public void putString(String key, String value) { putValue(key, value); }
	public void setString(String key, String value) { putString(key, value); }
	/**
	 * The boxed type stored here decides the t code in the text form and the Bundle method used in
	 * toBundle.
	 */
	public void putInt(String key, int value) { putValue(key, Integer.valueOf(value)); }
	public void setInt(String key, int value) { putInt(key, value); }
	public void putLong(String key, long value) { putValue(key, Long.valueOf(value)); }
	public void putBoolean(String key, boolean value) { putValue(key, Boolean.valueOf(value)); }
	public void putBool(String key, boolean value) { putBoolean(key, value); }
	public void putDouble(String key, double value) { putValue(key, Double.valueOf(value)); }
	public void putFloat(String key, float value) { putValue(key, Float.valueOf(value)); }

	/**
	 * Stored as the comma-separated numbers; an empty set stores an empty string.
	 */
	public void putIntegerSet(String key, Set set) {
		// The numbers follow the set's iteration order and are stored as text, so the text form
		// marks them t="s" and getIntegerSet parses them back.
		StringBuilder text = new StringBuilder();
		for (Object number : set) {
			if (text.length() > 0)
				text.append(',');
			text.append(number);
		}
		putValue(key, text.toString());
	}

	/**
	 * The child is stored by reference, so changing it later changes this item too.
	 */
	public void putChild(String key, PackedData child) { putValue(key, child); }
	public void putPacked(String key, PackedData child) { putChild(key, child); }
	public void put(String key, PackedData child) { putChild(key, child); }
	public void setChild(String key, PackedData child) { putChild(key, child); }
	public void putNode(String key, PackedData child) { putChild(key, child); }

	/**
	 * Packs each item under prefix0, prefix1, ... in list order.
	 */
	public void putList(String prefix, List items, int flags) {
		// Each element is packed by its own pack(flags), and element i lands under prefix plus i,
		// so a two-element list under "act" fills act0 and act1.
		for (int i = 0; i < items.size(); i++)
			putChild(indexedKey(prefix, i), ((ActionSerializable) items.get(i)).pack(flags));
	}

	/**
	 * A null value is kept as null and is written as an empty string, so it reads back as "".
	 */
	public void putAttribute(String key, String name, String value) { attributes.put(key + '\0' + name, value); }
	public void setAttribute(String key, String name, String value) { putAttribute(key, name, value); }

	// conversion ----------------------------------------------------------------------------

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(TYPE_KEY, type);
		bundle.putInt(VERSION_KEY, version);
		for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			// Nested items become nested Bundles, and the remaining stored types map to the
			// matching Bundle put; a declared null slot matches none of them and is left out.
			if (value instanceof PackedData)
				bundle.putBundle(key, ((PackedData) value).toBundle());
			else if (value instanceof String)
				bundle.putString(key, (String) value);
			else if (value instanceof Integer)
				bundle.putInt(key, ((Integer) value).intValue());
			else if (value instanceof Long)
				bundle.putLong(key, ((Long) value).longValue());
			else if (value instanceof Boolean)
				bundle.putBoolean(key, ((Boolean) value).booleanValue());
			else if (value instanceof Double)
				bundle.putDouble(key, ((Double) value).doubleValue());
			else if (value instanceof Float)
				bundle.putFloat(key, ((Float) value).floatValue());
		}
		// :attrs is written only when there are attributes, so a Bundle without attributes has no
		// such key.
		if (!attributes.isEmpty()) {
			Bundle attrs = new Bundle();
			for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				attrs.putString((String) entry.getKey(), (String) entry.getValue());
			}
			bundle.putBundle(ATTRS_KEY, attrs);
		}
		return bundle;
	}

	/**
	 * getPacked with no key and pack() give the Bundle form, while pack(flags) gives the text
	 * form.
	 */
	public Bundle getPacked() { return toBundle(); }
	public Bundle pack() { return toBundle(); }
	public String pack(int flags) { return toText(flags); }

	/**
	 * The text form, read back by the String constructor.
	 */
	public String toText(int flags) {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	public String toXml(int flags) { return toText(flags); }

	private void write(StringBuilder out) {
		// Type "Task" at version 3 opens as <p n="Task" v="3">.
		out.append("<p n=\"").append(escape(type)).append("\" v=\"").append(version).append("\">");
		for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			// A declared slot without a value is left out, so it is gone once the text is read
			// back.
			if (value == null)
				continue;
			// putInt("x", 5) becomes <e k="x" t="i">5</e>; a nested item is written in place of
			// the text.
			out.append("<e k=\"").append(escape((String) entry.getKey())).append("\" t=\"").append(typeCode(value)).append("\">");
			if (value instanceof PackedData)
				((PackedData) value).write(out);
			else
				out.append(escape(value.toString()));
			out.append("</e>");
		}
		// Attributes follow all the values, each combined key split back at its first NUL into key
		// and name.
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			String[] keyName = ((String) entry.getKey()).split("\0", 2);
			out.append("<a k=\"").append(escape(keyName[0])).append("\" n=\"").append(escape(keyName[1]))
					.append("\">").append(escape((String) entry.getValue())).append("</a>");
		}
		out.append("</p>");
	}

	private static char typeCode(Object value) {
		if (value instanceof PackedData)
			return 'p';
		if (value instanceof Integer)
			return 'i';
		if (value instanceof Long)
			return 'l';
		if (value instanceof Boolean)
			return 'b';
		if (value instanceof Double)
			return 'd';
		if (value instanceof Float)
			return 'f';
		// Strings, and any type not listed above, are marked s and read back as strings.
		return 's';
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			// Escaping & as well keeps a literal "&lt;" in the text apart from an escaped "<", so
			// "a&lt;" is written as "a&amp;lt;".
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Reads the text form written by write.
	 */
	private static final class Parser {
		final String text;
		/**
		 * The index of the next unread character; it starts at 0 and only moves forward.
		 */
		int pos;

		Parser(String text) {
			this.text = text;
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		boolean at(String token) {
			// Whitespace before a tag is skipped even when the token is not found, so whitespace
			// is allowed between tags.
			skipSpace();
			return text.startsWith(token, pos);
		}

		void expect(String token) {
			if (!at(token))
				throw new DataParseException("expected " + token + " at " + pos);
			pos += token.length();
		}

		String readUntil(char end) {
			// pos is left on the end character, not past it; readAttr steps over the quote, and
			// the element text is closed by expect("</e>"). Because '<' and '"' are always escaped
			// on writing, the first raw one found ends the value.
			int stop = text.indexOf(end, pos);
			if (stop < 0)
				throw new DataParseException("unterminated text at " + pos);
			String raw = text.substring(pos, stop);
			pos = stop;
			return unescape(raw);
		}

		String readAttr(String name) {
			// Attributes must come in the order write uses, so v="3" n="A" fails on expecting n.
			expect(name + "=\"");
			String value = readUntil('"');
			pos++;
			return value;
		}

		void readItem(PackedData item) {
			expect("<p");
			item.type = readAttr("n");
			try {
				item.version = Integer.parseInt(readAttr("v"));
			} catch (NumberFormatException e) {
				throw new DataParseException("bad version at " + pos);
			}
			expect(">");
			// Each round reads one attribute or one element; anything else fails in expect("<e").
			while (!at("</p>")) {
				if (at("<a")) {
					expect("<a");
					String key = readAttr("k");
					String name = readAttr("n");
					expect(">");
					item.putAttribute(key, name, readUntil('<'));
					expect("</a>");
					continue;
				}
				expect("<e");
				String key = readAttr("k");
				String code = readAttr("t");
				expect(">");
				Object value;
				if (code.equals("p")) {
					PackedData child = new PackedData(null, 0);
					// The recursive call consumes the child through its own </p>, leaving the
					// element's closing tag for expect below.
					readItem(child);
					value = child;
				} else
					value = toValue(code, readUntil('<'));
				// If a key appears twice, the later value wins but keeps the first occurrence's
				// position.
				item.values.put(key, value);
				expect("</e>");
			}
			// at() has already skipped the whitespace, so pos sits on "</p>" and four characters
			// step past it.
			pos += 4;
		}

		private Object toValue(String code, String raw) {
			try {
				// Text that does not fit its type, such as "2.5" marked i, throws; for b only
				// "true" in any case gives true, and any other code keeps the raw text.
				if (code.equals("i"))
					return Integer.valueOf(raw);
				if (code.equals("l"))
					return Long.valueOf(raw);
				if (code.equals("d"))
					return Double.valueOf(raw);
				if (code.equals("f"))
					return Float.valueOf(raw);
			} catch (NumberFormatException e) {
				throw new DataParseException("bad number " + raw + " at " + pos);
			}
			if (code.equals("b"))
				return Boolean.valueOf(raw);
			return raw;
		}

		private String unescape(String raw) {
			if (raw.indexOf('&') < 0)
				return raw;
			// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
			return raw.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		}
	}
}
