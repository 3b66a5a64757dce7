/*
 * Text scene element backed by a plain TextView. Unless the element is focused, bind reapplies
 * content and style on each pass: it decides whether text may be selected and renders content as
 * plain, auto-linked or HTML text according to the link mode in parameter 8. In squash mode it
 * then shrinks the font until every line fits the element's height. Parameter 7 holds the scroll
 * mode, which also decides whether a scroll view wraps the text and whether stroke handling is
 * attached.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public final class TextElement extends BaseTextElement implements ActionSerializable {
    public static String getTypeName() {
        return "TextElement";
    }

    public static int getTypeVersion() {
        return 3;
    }

    private static final int REPLACEMENT_IDS[] = {
            362, 1768, 893
    };
    private static final int STYLE_IDS[] = {
            348, 155, 1092
    };
    private static final int COLOR_IDS[] = {
            565, 369, 1606
    };
    private static final EventType EVENTS[] = {
            EventType.Click, EventType.LongClick, EventType.Stroke
    };
    protected static final ElementDefinition DEFAULT_PROPERTIES = new ElementDefinition(4, 1, 938, "sename:1", 0, 1, 1237, "w:2:?", 0, 0, 80, "6:160:16", 0, 0, 879, "0:200:0100", 0, 1, 1560, "col:1:?", 0, 1, 1700, "font:1:?", 0, 0, 1941, "", 0, 0, 805, "", 0, 0, 1509, "", 0);

    public final TextView getTextView() {
        return (TextView) getDisplay();
    }

    @Override
    public final View createView(Context context, int abstraction) {
        return new TextView(context);
    }

    @Override
    protected final boolean needsScrollView() {
        return isScrolling();
    }

    /**
     * Selection is shown by switching the text to the highlight colour, and showUnselected
     * restores the colour from parameter 4.
     */
    @Override
    protected final boolean showSelected() {
        TextView tv = getTextView();
        int col = ColorUtil.getHighlightColor(tv.getContext());
        tv.setTextColor(col);
        return true;
    }

    private boolean isScrolling() {
        return getSquashMode() == ScrollMode.Scroll;
    }

    @Override
    public final int[] getArgIndices() {
        return COLOR_IDS;
    }

    @Override
    protected final ElementDefinition getParamList() {
        return DEFAULT_PROPERTIES;
    }

    public TextElement() {
        super(ElementType.TEXT);
    }

    @Override
    protected final void showUnselected() {
        TextView et = getTextView();
        if (et != null) {
            et.setTextColor(getTextColor(getTextView().getContext()));
        }
    }

    public TextElement(PackedData vo) {
        super(ElementType.TEXT, vo, "TextElement", 3);
    }

    @Override
    public final SceneElementBase copyElement(boolean adjust) {
        return new TextElement(packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource profileDataSource, int runMode) {
        // just update the necessary things
        // do not recreate

        if (!isFocused()) {
            final TextView view = getTextView();

            // allow text select only outside edit and drag modes and when no tasks are attached
            boolean canSelect = (runMode & 2) == 0 && (runMode & 0x20) == 0;

            canSelect = canSelect && !hasTaskFor(EventType.Click) && !hasTaskFor(EventType.LongClick) && !hasTaskFor(EventType.Stroke);
            view.setTextIsSelectable(canSelect);
            String text = getExpandedText(context, true).toString();
            TextMode linkMode = getLinkMode();

            // The auto-link mask is reset on every bind, so linking appears only in the branch
            // that sets it again.
            view.setAutoLinkMask(0);
            if (linkMode == TextMode.PlainText || linkMode == TextMode.PlainTextLinked)
            {
                view.setLinksClickable(false);
                // only set when changed
                if (!text.equals(view.getText().toString())) {
                    // Links are enabled only for the linked mode outside edit mode, and only when
                    // the text has changed, so unchanged text leaves the view as it is.
                    if (linkMode == TextMode.PlainTextLinked && (runMode & 2) == 0) {
                        view.setLinksClickable(true);
                        view.setAutoLinkMask(Linkify.ALL);
                    }
                    view.setText(text);
                }
            } else {
                // HTML content is set on every bind and given a link movement method so that
                // anchors respond to taps.
                Spanned spanned = Html.fromHtml(text);
                // For squashing, the line count below is taken from the rendered text without
                // markup.
                if (getSquashMode() == ScrollMode.Squash) text = spanned.toString();
                view.setText(spanned);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
            applyTextStyle(view);
            if (getSquashMode() == ScrollMode.Squash) {
                // The line count is newlines plus one, so text with two newlines counts as 3
                // lines.
                int nNewlines = 1;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    if (ch == '\n') {
                        nNewlines++;
                    }
                }

                int verticalPadding = view.getPaddingTop() + view.getPaddingBottom();
                int rectAvailHeight = getHeight() - verticalPadding;

                // Shrinking starts from twice the scaled size and steps down one point at a time.
                // The first pass measures the paint as applyTextStyle left it, and the loop stops
                // at size 4 even if the text still overflows.
                int unscaledSize = scaled(getTextSize(context));
                int size = 2 * unscaledSize;

                // shrink the text until all lines fit
                while (size > 4) {
                    Paint paint = view.getPaint();
                    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                    float lineHeight = 0 -fontMetrics.top + fontMetrics.bottom;
                    // Each line counts ascent-to-descent height plus leading plus 2 px. With three
                    // lines of 22 px and 50 px available, 66 is not below 50, so the size drops
                    // and the text is measured again.
                    int lineHeightInPixels = (int) (fontMetrics.leading + lineHeight + 2);
                    int textHeight = lineHeightInPixels * nNewlines;
                    if (textHeight < rectAvailHeight) {
                        break;
                    } else {
                        size--;
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
                    }
                }
            }
        }
    }


    public final void setSquashMode(ScrollMode mode) {
        setParamInt(7, mode.ordinal());
    }

    @Override
    public final void packTo(PackedData vo, int saveFlags) {
        super.packTo(vo, saveFlags);
    }

    @Override
    public final void attachListeners(final ElementCallback listener, FilterRegistry registry) {
        // Scrolling text gets no stroke handler, and hasClick tells the stroke handler whether a
        // click handler was attached.
        boolean hasClick = super.setClickHandler(getTextView(), registry, listener);
        if (!isScrolling()) {
            super.setStrokeHandler(getTextView(), registry, listener, hasClick);
        }
    }

    @Override
    public final boolean matchesText(String text, String termMode) {
        return VariableStore.containsVarRef(getParamValue(1), text, true) || super.matchesText(text, termMode);
    }

    @Override
    public final String[] getParamValues(Resources resources, int paramIndex) {
        // Parameter 7 (read as a ScrollMode) and parameter 8 (read as a TextMode) take their
        // choice names from these resource id tables. Other parameters fall through to the base
        // class.
        if (paramIndex == 7) {
            return ResourceUtil.getStrings(resources, REPLACEMENT_IDS);
        } else if (paramIndex == 8) {
            return ResourceUtil.getStrings(resources, STYLE_IDS);
        }
        return super.getParamValues(resources, paramIndex);
    }

    public final TextMode getLinkMode() {
        // Both modes are stored as enum ordinals, so an out-of-range value throws when read.
        return TextMode.values()[getParamIndex(8)];
    }

    public final ScrollMode getSquashMode() {
        return ScrollMode.values()[getParamIndex(7)];
    }

    @Override
    public final PackedData packState(int saveFlags) {
        // Tag and version 3 match getTypeVersion and the unpacking constructor, which copyElement
        // reads back.
        PackedData vo = new PackedData("TextElement", 3);
        super.packTo(vo, saveFlags);
        return vo;
    }

    @Override
    public final EventType[] getEvents() {
        return EVENTS;
    }

    @Override
    public final View getContentView() {
        return getTextView();
    }
}
