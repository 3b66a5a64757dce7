package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pattern matching of conditions, states and events. A pattern is one or more alternatives
 * split by '/'; in each, '*' stands for any run of characters and '+' for at least one, and the
 * whole text must match, ignoring case. Example: "wifi*" / "home+" matches "WiFi-5" and "homes".
 */
public final class StringMatcher {

	public static boolean matches(String pattern, String text) {
		if (pattern == null || text == null)
			return false;
		for (String alternative : pattern.split("/", -1)) {
			StringBuilder regex = new StringBuilder();
			for (char c : alternative.toCharArray()) {
				if (c == '*')
					regex.append(".*");
				else if (c == '+')
					regex.append(".+");
				else
					regex.append(Pattern.quote(String.valueOf(c)));
			}
			if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches())
				return true;
		}
		return false;
	}

	/**
	 * Like matches, but an empty pattern accepts anything and a pattern without wildcards also
	 * accepts a text that contains it.
	 */
	public static boolean matchesFuzzy(String pattern, String text) {
		if (pattern == null || pattern.length() == 0)
			return true;
		if (text == null)
			return false;
		if (pattern.indexOf('*') == -1 && pattern.indexOf('+') == -1 && pattern.indexOf('/') == -1)
			return text.toLowerCase().contains(pattern.toLowerCase());
		return matches(pattern, text);
	}

	/**
	 * Writes the decimal points between digits with the separator of the resources' locale, so a
	 * pattern of "1.5" fits a value written as "1,5".
	 */
	public static String localize(Resources res, String pattern) {
		char sep = DecimalFormatSymbols.getInstance(res.getConfiguration().locale).getDecimalSeparator();
		if (pattern == null || sep == '.')
			return pattern;
		return pattern.replaceAll("(\\d)\\.(\\d)", "$1" + Matcher.quoteReplacement(String.valueOf(sep)) + "$2");
	}

	// Shell style: '*' any run, '?' one character, case kept.
	public static boolean globMatch(String glob, String name) {
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(name).matches();
	}

	/**
	 * Evaluates + - * / % ^ and brackets over decimal numbers, e.g. "2 + 3 * (4 - 1)" gives 11.
	 * Returns null, logged when complain is set, for a malformed expression.
	 */
	public static Double evaluateExpression(String expression, boolean complain) {
		try {
			ExpressionParser p = new ExpressionParser(expression.replaceAll("\\s", ""));
			double value = p.sum();
			if (p.pos != p.text.length())
				throw new NumberFormatException("unexpected '" + p.text.charAt(p.pos) + "'");
			return Double.valueOf(value);
		}
		catch (RuntimeException e) {
			if (complain)
				TaskerLog.logError("StringMatcher", "evaluateExpression: " + expression + ": " + e.getMessage());
			return null;
		}
	}

	private static final class ExpressionParser {
		final String text;
		int pos = 0;

		ExpressionParser(String text) {
			this.text = text;
		}

		private boolean take(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		double sum() {
			double v = product();
			while (true) {
				if (take('+'))
					v += product();
				else if (take('-'))
					v -= product();
				else
					return v;
			}
		}

		double product() {
			double v = power();
			while (true) {
				if (take('*'))
					v *= power();
				else if (take('/'))
					v /= power();
				else if (take('%'))
					v %= power();
				else
					return v;
			}
		}

		double power() {
			double v = unary();
			return take('^') ? Math.pow(v, power()) : v;
		}

		double unary() {
			if (take('-'))
				return -unary();
			if (take('+'))
				return unary();
			if (take('(')) {
				double v = sum();
				if (!take(')'))
					throw new NumberFormatException("missing ')'");
				return v;
			}
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			return Double.parseDouble(text.substring(start, pos));
		}
	}
}
