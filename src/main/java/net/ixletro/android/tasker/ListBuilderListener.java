package net.ixletro.android.tasker;

/**
 * The editor of a list builder: gives the data its entries refer to and takes dropped rows.
 */
public interface ListBuilderListener extends ElementDropListener
{
	ProfileDataSource getData();
}
