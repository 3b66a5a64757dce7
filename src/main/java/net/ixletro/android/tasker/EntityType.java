/*
 * The four entity kinds. Their ordinal order indexes Entity.typeNameIds.
 */
package net.ixletro.android.tasker;

public enum EntityType
{
    Profile, Task, Scene, Variable
}
