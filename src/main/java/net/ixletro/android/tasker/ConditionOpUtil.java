package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Applies a ConditionOp to the resolved left and right values of a Condition.
 */
public final class ConditionOpUtil {

	// Set and NotSet test the left variable only, Even and Odd the left number only.
	public static boolean hasNoRight(ConditionOp op) {
		return op == ConditionOp.Set || op == ConditionOp.NotSet || op == ConditionOp.Even || op == ConditionOp.Odd;
	}

	// The right side may name variables whenever the operator reads it.
	public static boolean rightIsVariable(ConditionOp op) {
		return !hasNoRight(op);
	}

	/**
	 * Set and NotSet expect "true" or "false" on the left. Numeric operators give false, logged
	 * when complain is set, for a value that is not a number.
	 */
	public static boolean compare(Resources res, boolean complain, ConditionOp op, String lhs, String rhs) {
		switch (op) {
		case Matches:
			return StringMatcher.matches(rhs, lhs);
		case NotMatches:
			return !StringMatcher.matches(rhs, lhs);
		case MatchesRegex:
		case NotMatchesRegex:
			try {
				boolean found = lhs != null && rhs != null && Pattern.compile(rhs).matcher(lhs).find();
				return (op == ConditionOp.MatchesRegex) == found;
			}
			catch (PatternSyntaxException e) {
				if (complain)
					TaskerLog.logError("ConditionOp", "bad regex: " + rhs + ": " + e.getMessage());
				return false;
			}
		case Set:
			return Boolean.parseBoolean(lhs);
		case NotSet:
			return !Boolean.parseBoolean(lhs);
		case EqualsText:
			return lhs != null && lhs.equals(rhs);
		case NotEqualsText:
			return lhs == null || !lhs.equals(rhs);
		default:
			break;
		}

		Double left = toNumber(complain, lhs);
		Double right = hasNoRight(op) ? Double.valueOf(0) : toNumber(complain, rhs);
		if (left == null || right == null)
			return false;

		double l = left.doubleValue(), r = right.doubleValue();
		switch (op) {
		case Equals:
			return l == r;
		case NotEquals:
			return l != r;
		case LessThan:
			return l < r;
		case MoreThan:
			return l > r;
		case Even:
			return l == Math.rint(l) && ((long) l) % 2 == 0;
		default: // Odd
			return l == Math.rint(l) && ((long) l) % 2 != 0;
		}
	}

	private static Double toNumber(boolean complain, String s) {
		try {
			return Double.valueOf(s.trim());
		}
		catch (RuntimeException e) {
			if (complain)
				TaskerLog.logError("ConditionOp", "not a number: " + s);
			return null;
		}
	}
}
