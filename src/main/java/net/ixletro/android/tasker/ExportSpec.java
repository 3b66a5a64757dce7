package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * A search over the user's items: a text matches when it contains the search text, ignoring case,
 * and a kind of item is included when its label matches.
 */
public final class ExportSpec
{
    private final String text;

    public ExportSpec(String text)
    {
        this.text = text.toLowerCase();
    }

    public boolean matches(String s)
    {
        return s != null && s.toLowerCase().contains(text);
    }

    public boolean accepts(String s)
    {
        return matches(s);
    }

    public boolean contains(String s)
    {
        return matches(s);
    }

    public boolean includesName(String s)
    {
        return matches(s);
    }

    public boolean matchesFilter(String s)
    {
        return matches(s);
    }

    public boolean matchesName(String s)
    {
        return matches(s);
    }

    public boolean includesKind(Resources res, FeatureKind kind)
    {
        return matches(ListNode.getKindLabel(res, kind));
    }

    public boolean isSelected(Resources res, FeatureKind kind)
    {
        return includesKind(res, kind);
    }

    public boolean supports(Resources res, FeatureKind kind)
    {
        return includesKind(res, kind);
    }

    public boolean matchesType(Resources res, FeatureKind kind)
    {
        return includesKind(res, kind);
    }
}
