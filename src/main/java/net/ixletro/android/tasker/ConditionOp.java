package net.ixletro.android.tasker;

/**
 * Condition operators. Stored conditions keep the ordinal, and Condition.mapOperatorIndex moves
 * older stored indices onto this order: old 0 and 1 to 2 and 3, old 10 and 11 to 4 and 5, old 2
 * to 9 to 6 to 13. The hidden label array 9 is indexed the same way.
 */
public enum ConditionOp
{
    MatchesRegex, NotMatchesRegex, Matches, NotMatches, Set, NotSet,
    Equals, NotEquals, LessThan, MoreThan, Even, Odd, EqualsText, NotEqualsText
}
