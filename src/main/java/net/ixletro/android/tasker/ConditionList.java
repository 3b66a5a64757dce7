/*
 * Holds an ordered list of Conditions joined by boolean operators and evaluates it with operator
 * precedence. A parallel bools list keeps one operator per condition: entry i joins condition i to
 * condition i+1. Evaluation, describe and toXmlNode here all ignore the last entry. Evaluation
 * starts at the lowest operator, splits the list wherever it occurs and recurses on each piece
 * with the next higher operator, down to single conditions. add, remove(int) and subList are
 * overridden so bools stays in step with the conditions.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConditionList extends ArrayList implements Copyable {

	/**
	 * describe indexes this by BoolOperator ordinal, so the order must follow the enum.
	 */
	private static final String[] symbols = {
		"&",
		"|",
		"X|",
		"&+",
		"|+",
	"X|+"};

	/**
	 * Null until the first addCondition, or a sub-range of a parent's operators when built by
	 * subConditions.
	 */
	private List bools = null;

	// lowest precedence first
	private static final BoolOperator[] precedence = {
		BoolOperator.Xor,
		BoolOperator.Or,
		BoolOperator.And,
		BoolOperator.Xor2,
		BoolOperator.Or2,
	BoolOperator.And2};

	private static BoolOperator defaultOp = BoolOperator.And;

	/**
	 * Returns the index of bo in precedence; an operator that is not listed is logged and treated
	 * as 0, the lowest.
	 */
	public static int getPrecedence(BoolOperator bo) {
		for (int i=0; i<precedence.length; i++)
			if (precedence[i]==bo)
				return(i);

		TaskerLog.logError("CL", "gbpi: " + bo + ": no precedence info");

		return(0);
	}

	public ConditionList() {
		super();
	}

	/**
	 * Used by subConditions; bools is set before the conditions are added.
	 */
	private ConditionList(List c, List l) {
		bools = l;
		addAll(c);
	}

	public ConditionList(Condition c) {
		this();
		addCondition(c);
	}

	/**
	 * Reads c0, bool0, c1, bool1 and so on, stopping at the first missing condition or after a
	 * condition with no bool; toXmlNode never writes the last bool, so that is the normal end.
	 */
	public ConditionList(PackedData p) {
		super();

		int cindex = 0;

		while (true) {

			String key = PackedData.indexedKey("c", cindex);

			if (p.has(key)) {

				addCondition(new Condition(p.getChild(key)));

				String boolKey = PackedData.indexedKey("bool", cindex);
				if (p.has(boolKey)) {
					// addCondition has already put the default operator at cindex; this replaces
					// it with the stored one.
					setBool(cindex, BoolOperator.valueOf(p.getString(boolKey)));

					cindex++;
				}
				else
					break;

			}
			else
				break;
		}

		return;
	}

	private ConditionList subConditions(int start, int end) {
		// Both lists are cut by the same range, so the chunk's operators stay aligned with its
		// conditions.
		return new ConditionList(super.subList(start, end), bools.subList(start, end));
	}


	/**
	 * Wraps a single stored Condition, or returns null when none is stored.
	 */
	public static ConditionList fromStorage(PackedData e) {
		ConditionList result = null;

		Condition c = Condition.fromStorage(e);
		if (c != null) {
			result = new ConditionList();
			result.addCondition(c);
		}

		return(result);
	}

	public static BoolOperator getDefaultOp() {
		return defaultOp;
	}

	/**
	 * Evaluates list at the level of defaultBo. A single condition is evaluated directly;
	 * otherwise the list is split after each condition whose operator is defaultBo, and each chunk
	 * is evaluated at the next level. For A & B | C, the Xor pass finds nothing, the Or pass
	 * splits it into [A, B] and [C], and [A, B] then splits at And into [A] and [B].
	 */
	private static boolean evaluateList(Context context,
			boolean report,
			ActionContext ac,
			Bundle inBundle,
			ConditionList list,
			BoolOperator defaultBo,
			String jsVariables) {

		boolean result = false;

		Resources res = context.getResources();

		if (list.size() == 1) {

			result = ((Condition)list.get(0)).evaluate(context,
					report,
					((Condition)list.get(0)).getOperator(), ac, inBundle);
		}
		else if (defaultBo != null) {

			// list of index where boolops occur
			List bbs = new LinkedList();

			// After And2, the highest operator, nextPrecBo stays null.
			int nextPrecIndex = getPrecedence(defaultBo)+1;

			BoolOperator nextPrecBo = null;

			if (nextPrecIndex < precedence.length)
				nextPrecBo = precedence[nextPrecIndex];

			// The last operator is skipped because no condition follows it.
			for (int i=0; i<list.size()-1; i++)
				if (list.getBool(i) == defaultBo)
					bbs.add(i);

			if (bbs.size() > 0) {
				List cls = new ArrayList(); // list of conditionlist

				// chunk it up by bbs into conditionlists, each chunk ends with its operator

				int start = 0;
				for (Iterator it=bbs.iterator(); it.hasNext(); ) {
					int i = (Integer)it.next();

					// Each chunk ends with the condition that carries the split operator, so the
					// recursive call ignores that operator as its own last one.
					cls.add(list.subConditions(start, (i+1)));
					start = i+1;
				}
				cls.add(list.subConditions(start, list.size()));

				// And variants stop at the first false chunk and Or variants at the first true
				// one; Xor variants count trues and stop at the second.
				boolean shortcircuitAnds = false;
				boolean shortcircuitOrs = false;
				switch (defaultBo) {
				case And:
				case And2:
					shortcircuitAnds = true;
					break;
				case Or:
				case Or2:
					shortcircuitOrs = true;
					break;
				default:
					break;
				}

				int i;
				int trueCount = 0;
				for (i=0; i<cls.size(); i++) {
					boolean r = evaluateList(context, report, ac, inBundle, (ConditionList)cls.get(i), nextPrecBo, jsVariables);

					if (shortcircuitAnds) {
						if (!r) {
							result = false;
							break;
						}
					}
					else if (shortcircuitOrs) {
						if (r) {
							result = true;
							break;
						}
					}
					else {
						// xor
						if (r)
							trueCount++;

						if (trueCount > 1) {
							result = false; // too many trues
							break;
						}
					}
				}

				// Reached only when every chunk was evaluated: for And all were true, for Xor
				// exactly one must have been true, and for Or none was true.
				if (i == cls.size()) // no early exit
					if (shortcircuitAnds)
						result = true; // all true
					else if (!shortcircuitOrs && trueCount == 1)
						result = true; // one and only true
					else
						result = false;
			}
			else
				result = evaluateList(context, report, ac, inBundle, list, nextPrecBo, jsVariables); // none of op
		}

		TaskerLog.logInfo("CL", list.describe(res) + ": " + result);

		return result;
	}

	public static String[] getShortLabels(Resources res) {
		return ResourceUtil.getStrings(res, shortLabelIds);
	}

	private static final int[] shortLabelIds = {
		496,
		1847,
		R.string.bl_major_xor,
		R.string.bl_minor_and,
		R.string.bl_minor_or,
		R.string.bl_minor_xor,
	};

	private static final int[] longLabelIds = {
		496,
		1847,
		R.string.bl_major_xor,
		R.string.bl_minor_and_long,
		R.string.bl_minor_or_long,
		R.string.bl_minor_xor_long,
	};

	public static int getTypeId() {
		return(1);
	}

	public static String[] getLongLabels(Resources res) {
		return ResourceUtil.getStrings(res, longLabelIds);
	}

	public static String getTypeName() {
		return("ConditionList");
	}

	/**
	 * Logs an error and falls back to And when no condition has been added yet.
	 */
	public final BoolOperator getBool(int index) {

		if (bools == null) {
			TaskerLog.logError("CL", "getBool: is null");
			return(BoolOperator.And);
		}

		return (BoolOperator)bools.get(index);
	}

	/**
	 * Only replaces an existing entry, so index must already hold a condition; before any add it
	 * just logs.
	 */
	public final void setBool(int index, BoolOperator bool) {
		if (bools == null)
			TaskerLog.logError("CL", "setBool: null bools");
		else
			bools.set(index, bool);
	}

	/**
	 * An empty list counts as true; otherwise evaluation starts at precedence[0], the lowest
	 * operator.
	 */
	public final boolean evaluate(Context context, boolean report,
			ActionContext ac, Bundle inBundle, String jsVariables) {

		boolean result;

		if (size() == 0) {
			result = true;
		}
		else {
			result = evaluateList(context, report, ac, inBundle, this, precedence[0], jsVariables);
		}

		return(result);
	}

	public final boolean anyMatches(ExportSpec s) {
		for (Condition c: (Iterable<Condition>) this) {
			// The right side is checked only for operators whose right side is a variable.
			if (s.matches(c.getLeft()) || (ConditionOpUtil.rightIsVariable(c.getOperator()) && s.matches(c.getRight())))
				return(true);
		}
		return(false);
	}

	/**
	 * Each new condition is joined to the next one by defaultOp until setBool changes it.
	 */
	public final boolean addCondition(Condition e) {
		if (bools == null) {
			bools = new ArrayList();
		}

		bools.add(defaultOp);
		return super.add(e);
	}

	@Override
	public boolean add(Object e) {
		// Only Conditions can be added; any other object fails the cast.
		return addCondition((Condition)e);
	}


	public final String describe(Resources res) {

		StringBuilder sb = new StringBuilder();

		for (int i=0; i<size(); i++) {
			sb.append(((Condition)get(i)).describe(res));

			if (i<size()-1) // not last
				sb.append(' ').append(symbols[getBool(i).ordinal()]).append(' ');
		}

		return(sb.toString());
	}

	public final String[] getLeftValues() {
		String[] result = new String[size()];

		for (int i=0; i<size(); i++) {
			result[i] = ((Condition)get(i)).getLeft();
		}

		return(result);
	}

	@Override
	public final PackedData toXmlNode(int mode) {
		PackedData params = new PackedData("ConditionList", 1);

		for (int i=0; i<size(); i++) {
			params.setChild(PackedData.indexedKey("c", i), ((Condition)get(i)).toXmlNode(mode));

			// The last condition's bool is never written. Its absence is what ends reading in the
			// PackedData constructor.
			if (i<size()-1) // not last
				params.setString(PackedData.indexedKey("bool", i), ((BoolOperator)bools.get(i)).toString());
		}

		return params;
	}

	@Override
	public Object remove(int index) {
		// The condition's own operator goes with it, so condition index-1 keeps its operator and
		// is now joined to the new occupant of index.
		if (bools == null)
			TaskerLog.logError("CL", "remove: null bools");
		else
			bools.remove(index);

		return((Condition)super.remove(index));
	}

	@Override
	public List subList(int start, int end) {
		// Returns a ConditionList so the sub-range carries its operators.
		return(subConditions(start, end));
	}

}
