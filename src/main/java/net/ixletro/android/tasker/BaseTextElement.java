/*
 * Shared base for scene elements that show text, storing content, size, colour, scale, font and
 * gravity as numbered parameters and turning them into TextView styling. As read here, parameter 1
 * is the content, 2 the size, 3 the horizontal scale, 4 the colour, 5 the font and 6 the gravity.
 * refreshText updates an existing view in place and then calls applyTextStyle, which subclasses
 * also call from their own binding.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

public abstract class BaseTextElement extends SceneElementBase {
    /**
     * New elements default to size 16 and opaque white text, while the unpacking constructor below
     * keeps whatever the packed data holds.
     */
    public BaseTextElement(ElementType elementType) {
        super(elementType);

        setTextSize(16);
        setParamText(4, "#FFFFFFFF");
    }

    public BaseTextElement(ElementType elementType, PackedData vo, String tag, int version) {
        super(elementType, vo, tag, version);
    }

    public final void setTextSize(int intValue) {
        setParamInt(2, intValue);
    }

    private static final int[] DEFAULT_PROPERTIES = {
            531, 437, 1603
    };
    public static final String strings[] = {
            "repl", "start", "end"
    };

    /**
     * Worked values: 50 gives 0.5, 100 gives 1.0, 150 gives 0.5 + 1 = 1.5 and 300 gives 3.0, so
     * both branches meet at 100.
     */
    public static final float unscale(int scale) {
        // below 100 a fraction of 1, above 100 added to 1
        return (scale < 100 ? ((float) scale / 100) : (float) (scale - 100) / 100 + 1);
    }

    /**
     * Scales and truncates, then keeps even inputs even by bumping an odd result up: 16 × 1.1 =
     * 17.6 truncates to 17, which becomes 18. Odd inputs are left as truncated.
     */
    public static int scaleValue(int value, float scale) {
        int newValue = (int) (value * scale);
        if ((value % 2) == 0 && (newValue % 2) != 0) newValue++; // odd
        return newValue;
    }

    public static String[] getTextSizes(Resources resources) {
        return ResourceUtil.getStrings(resources, DEFAULT_PROPERTIES);
    }

    /**
     * Returns parameter 1 after variable expansion against this element's scene bundle.
     */
    public final CharSequence getExpandedText(Context context, boolean expand) {
        CharSequence replacementText = VariableStore.getVariableValue(context, getParamValue(1), getSceneBundle());
        return replacementText;
    }

    @Override
    public String getDisplayName(Context context) {
        return getExpandedText(context, true).toString();
    }

    /**
     * Each call reapplies everything from the parameters, so it can run on every refresh. A font
     * that fails to load leaves the view's current typeface, while an empty font name resets to
     * the normal default.
     */
    protected final void applyTextStyle(TextView view) {
        view.setGravity(MyButton.toGravity(getGravity()));
        view.setTextColor(getTextColor(view.getContext()));
        view.setTextScaleX(BaseTextElement.unscale(getParamIndex(3)));

        if (hasFont()) {
            TaskerLog.log("SETC", getName() + ": set font from " + getFontName());
            Typeface font;
            // In one build mode the font name is an asset path. Otherwise it is expanded for
            // variables and resolved to a file path before loading.
            if (Kid.isNotTaskerBuild()) {
                font = FontLoader.load(view.getContext().getAssets(), getFontName());
            } else {
                String fontFilename = VariableStore.getVariableValue(view.getContext(), getFontName(), getSceneBundle());
                font = FontLoader.load(null, FileUtil.resolvePath(fontFilename));
            }
            if (font != null) {
                view.setTypeface(font);
            }
        } else {
            view.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        // The resolved size is multiplied by the element scale, e.g. 16 at scale 1.25 gives 20.
        int textSize = getTextSize(view.getContext());
        float scale = (float) getScale();
        textSize = BaseTextElement.scaleValue(textSize, scale);
        view.setTextSize(textSize);
    }

    /**
     * Append places the new text after the current content and Prepend places it before. Any other
     * mode clears the content to null.
     */
    public final void applyTextMode(String text, TextUpdateMode textMode) {
        switch (textMode) {
            case Append:
                text = getParamValue(1).concat(text);
                break;
            case Prepend:
                text = text.concat(getParamValue(1));
                break;
            case ReplaceExisting:
                break;
            default:
                text = null;
                break;
        }
        setParamText(1, text);
    }

    public final void setGravity(TextGravity gravity) {
        setParamInt(6, gravity.ordinal());
    }

    @Override
    public void packTo(PackedData vo, int saveFlags) {
        super.packTo(vo, saveFlags);
    }

    @Override
    public final void scaleGeometry(Orientation orientation, float targetExpansion) {
        super.scaleGeometry(orientation, targetExpansion);

        // Only an unset size is adjusted, by a factor that grows much slower than the geometry: an
        // expansion of 2.0 gives (2.0−1)/3.5+1 ≈ 1.286, so size 16 becomes 20.
        if (!isParamSet(2)) {
            // scale text size by a reduced expansion factor
            float scaleFactor = (targetExpansion - 1F) / 3.5F + 1F;
            setParamInt(2, scaleValue(getParamIndex(2), scaleFactor));
        }
    }

    @Override
    public final boolean needsRebuild(int paramIndex, int type) {
        // A content change on text and button elements forces a rebuild, on top of the base
        // class's rules.
        return super.needsRebuild(paramIndex, type) || (paramIndex == 1 && (isType(ElementType.TEXT) || isType(ElementType.BUTTON)));
    }

    @Override
    public boolean matchesText(String text, String termMode) {
        // Searches also hit variable references in the colour and font parameters and a match in
        // the size parameter.
        return super.matchesText(text, termMode) || VariableStore.containsVarRef(getParamValue(4), text, true) || VariableStore.containsVarRef(getParamValue(5), text, true) || getParamInfo(2).matches(text);
    }

    @Override
    public String[] getParamValues(Resources resources, int paramIndex) {
        switch (paramIndex) {
            case 6:
                return MyButton.getGravityNames(resources);
            default:
                return null;
        }
    }

    public final void resetFont() {
        addStateFlags(1);
    }

    public final String getFontName() {
        return getParamText(5).getValue();
    }

    public final boolean hasFont() {
        return !TextUtils.isEmpty(getFontName());
    }

    public final boolean hasReplacement() {
        StringArg arg = getParamText(1);
        return arg.hasValue() && arg.getValue().length() > 0;
    }

    /**
     * Gravity is stored as an enum ordinal, so a stored value outside TextGravity's range throws
     * when read.
     */
    public final TextGravity getGravity() {
        return TextGravity.values()[getParamIndex(6)];
    }

    public final String getText() {
        return getParamValue(1);
    }

    /**
     * While isFocused() is true the view is left as it is. Otherwise only differing text is
     * written, and the style is reapplied.
     */
    protected final void refreshText(Context context) {
        // just update the necessary things
        // do not recreate
        if (!isFocused()) {
            final TextView view = (TextView) getDisplay();
            String text = getExpandedText(context, true).toString();
            String currentText = view.getText().toString();

            if (!text.equals(currentText)) {

                // An empty view gets the new text through append, except buttons when
                // FileUtil.needsSetText() asks for setText. A non-empty view has its text replaced
                // outright.
                if (currentText.length() == 0)
                {
                    if (text.length() > 0) {
                        if (FileUtil.needsSetText() && getType() == ElementType.BUTTON) {
                            view.setText(text);
                            TaskerLog.log("SETC", "---------- set: " + text);
                        } else {
                            view.append(text);
                        }
                    }
                } else {
                    view.setText(text);

                    // move edit selection to end
                    if (getType() == ElementType.TEXTEDIT) {
                        // The selection move is posted so it runs after the view has taken the new
                        // text.
                        view.post(new TextSelectRunnable(this, view, text));
                    }
                }
            }

            // changes to text size and colour
            applyTextStyle(view);
        }
    }

    public final void setContent(String s) {
        setParamText(1, s);
    }

    public final int getTextColor(Context context) {
        String argValue = getParamValue(4);
        // expandArg is given opaque white as its fallback before the result is parsed to a colour
        // int.
        String expandedArg = SceneElementBase.expandArg(context, argValue, "#FFFFFFFF", getSceneBundle());
        return ColorUtil2.parseColor(expandedArg);
    }

    public final void setTextColorValue(String colorValue) {
        setParamText(4, colorValue);
    }

    public final int getTextSize(Context context) {
        return getParamInfo(2).resolve(context, getSceneBundle());
    }
}
