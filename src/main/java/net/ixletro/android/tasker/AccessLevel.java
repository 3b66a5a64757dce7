package net.ixletro.android.tasker;

/**
 * Privacy of a name, description or context. Stored by name; Unset means the owner's default.
 */
public enum AccessLevel
{
    Unset, Public, Private
}
