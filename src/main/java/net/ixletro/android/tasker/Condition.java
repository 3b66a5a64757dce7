/*
 * Holds one test of the form left, operator, right, and rebuilds, describes, evaluates and stores
 * it. Stored data comes back through the PackedData constructor, which upgrades operator indices
 * according to the stored version, or through fromStorage, which always applies both upgrades.
 * toXmlNode writes version 3, so nothing is remapped when that data is read again. evaluate
 * expands and resolves both sides and passes them to ConditionOpUtil.compare.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public final class Condition implements Copyable  {
	private ConditionOp operator;
	private String left, right;

	private static final ConditionOp DEFAULT_OPERATOR = ConditionOp.Matches;

	public Condition() {
		super();

		operator = DEFAULT_OPERATOR;
		left = null;
		right = null;

		operator = DEFAULT_OPERATOR;
		left = "%";
	}

	public Condition(ConditionOp operator, String left, String right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Condition(PackedData p) {
		super();

		int op = p.getInt("op");

		int version = p.getVersion();
		
		// Version 1 and below shift the index down by one, with 0 staying 0; anything below
		// version 3 then goes through mapOperatorIndex, so an old 3 becomes 2 and then 6.
		if (version < 2)
			op = previousIndex(op);
		
		if (version < 3)
			op = mapOperatorIndex(op);
		
		operator = ConditionOp.values()[op];		
		left = p.getString("lhs");		
		right = p.getString("rhs");
	}

	private static int previousIndex(int index)
	{
		return index > 0 ? index - 1 : index;
	}
	
	/**
	 * Returns null when there is no op key; the version is not checked, so both index upgrades are
	 * always applied.
	 */
	public static Condition fromStorage(PackedData e) {
		Condition result = null;

		if (e.has("op")) {
			int opIndex = previousIndex(e.getInt("op"));
			opIndex = mapOperatorIndex(opIndex);

			result = new Condition (
					ConditionOp.values()[opIndex],
					e.getString("lhs"),
					e.getString("rhs"));
		}

		return(result);
	}

	/**
	 * Maps 10 to 4 and 11 to 5, raises 0 and 1 by two, and raises every other index by four, so 5
	 * becomes 9.
	 */
	private static int mapOperatorIndex(int opIndex) {
		
		int adjustedIndex = opIndex;
		
		if (opIndex == 10)
			adjustedIndex = 4;
		else if (opIndex == 11)
			adjustedIndex = 5;
		else if (opIndex < 2)
			adjustedIndex = opIndex + 2;
		else
			adjustedIndex = opIndex + 4;

		return adjustedIndex;
	}

	public static int getTypeId() {
		return(3);
	}

	public static String getTypeName() {
		return("Condition");
	}

	public final String getRight() {
		return right;
	}

	public final String describe(Resources res) {
		final String[] conditionOptions = ResourceUtil.getStringArray(res, 9);

		int opIndex = operator.ordinal();

		String op = conditionOptions[opIndex];

		// The right side is left out for operators that have none.
		return (left + " " + op + ((ConditionOpUtil.hasNoRight(operator)) ? "" : " " + right));
	}

	/**
	 * Compares with the op argument rather than the stored operator; ConditionList passes
	 * getOperator().
	 */
	public final boolean evaluate(
			Context context,
			boolean complainFlag,
			ConditionOp op,
			ActionContext ac,
			Bundle extras) {

		boolean result;

		boolean isNum = false;
		boolean evalRHS;

		// These operators ask for both sides to be resolved as numbers.
		switch(op) {
		case Equals:
		case NotEquals:
		case MoreThan:
		case LessThan:
		case Even:
		case Odd:
			isNum = true;
			break;
		default:
			isNum = false;
		}

		evalRHS = !ConditionOpUtil.hasNoRight(op);

		String lhs = ArgExpander.expand(left, ac, extras);
		String rhs = ArgExpander.expand(right, ac, extras);

		String rhsEvaled = rhs;

		// Set and NotSet only test whether the left side names a set variable, so lhs becomes the
		// text true or false and rhs stays as expanded.
		if (op == ConditionOp.Set || op == ConditionOp.NotSet) {
			lhs = String.valueOf(VariableStore.isVarSet(context, lhs, extras));
		}
		else {
			lhs = VariableStore.resolveVariables(context, lhs, isNum, false, complainFlag, extras);
			// Operators with no right side skip resolving it, so rhsEvaled keeps the expanded
			// text.
			if (evalRHS)
				rhsEvaled = VariableStore.resolveVariables(context, rhs, isNum, false, complainFlag, extras);
		}

		result = ConditionOpUtil.compare(context.getResources(), complainFlag, op, lhs, rhsEvaled);

		return(result);
	}

	public final String getLeft() {
		return left;
	}

	public final ConditionOp getOperator() {
		return operator;
	}

	@Override
	public final PackedData toXmlNode(int mode) {
		PackedData params = new PackedData("Condition", 3);

		params.setInt("op", operator.ordinal());
		params.setString("lhs", left);
		
		// The rhs key is written only when a right side exists.
		if (right != null) {
			params.setString("rhs", right);
		}
		
		return params;
	}
}
