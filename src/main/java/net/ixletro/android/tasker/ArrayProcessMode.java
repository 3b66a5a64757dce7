package net.ixletro.android.tasker;

/**
 * The modes of the array process action; its selector argument indexes values().
 */
public enum ArrayProcessMode {
    RemoveDuplicates, Reverse, RotateLeft, RotateRight, Shuffle,
    SortAlphaCasefull, SortAlphaCasefullReverse, SortAlphaCaseless, SortAlphaCaselessReverse,
    SortLengthShortestFirst, SortLengthLongestFirst, Squash
}
