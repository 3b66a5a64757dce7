/*
 * Launches Main under Robolectric and prints the text of its visible screen. collect walks the
 * window's view tree depth first and adds each non-empty TextView's text, one per line.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches Main as Android would and prints the screen's visible text.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void printScreen() {
        // setup() takes the activity through create, start and resume, so the views are laid out
        // before they are read.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        StringBuilder text = new StringBuilder();
        collect(main.getWindow().getDecorView(), text);
        System.out.println(text);
    }

    static void collect(View view, StringBuilder out) {
        // Skipping a view that is not visible also skips its whole subtree, even children marked
        // visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons are TextViews too, so their labels are included; views with empty text add no
        // blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
