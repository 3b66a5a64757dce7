package net.ixletro.android.tasker;

/**
 * Kinds of scene element. SceneElementBase indexes its icon, label and event tables by ordinal,
 * so the order follows those tables; PROPERTIES, the hidden one, stays last.
 */
public enum ElementType
{
    BUTTON, CHECKBOX, IMAGE, TEXT, TEXTEDIT, DOODLE, MAP, LIST, PICKER, OVAL, RECT, SLIDER,
    SPINNER, TOGGLE, WEB, PROPERTIES
}
