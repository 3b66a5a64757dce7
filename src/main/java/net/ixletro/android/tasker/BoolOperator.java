/*
 * Joins two adjacent conditions; ConditionList ranks Xor lowest and And2 highest.
 */
package net.ixletro.android.tasker;

public enum BoolOperator {
	And,
	Or,
	Xor,
	And2, 
	Or2,
	Xor2
}
