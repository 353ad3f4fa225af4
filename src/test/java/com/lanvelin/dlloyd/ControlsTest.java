/*
 * Tests two UI pieces under Robolectric: the column count that ColumnGridLayoutManager settles on
 * after layout, and how CustomCheckboxPreference binds its title and checkbox. laidOut builds an
 * activity with a RecyclerView as its content and idles the main looper so layout really runs.
 * spanCount then reads back the manager's result. The preference test inflates the preference's
 * layout and widget layout by hand into a PreferenceViewHolder, so onBindViewHolder can be called
 * without a preference screen.
 */
package com.lanvelin.dlloyd;

import static com.lanvelin.dlloyd.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * attachFirst chooses whether the manager is present at the first layout pass or is set later
     * on a view that already has its width. The large-screen test checks both paths.
     */
    private static RecyclerView laidOut(boolean attachFirst) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        if (attachFirst) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        activity.setContentView(recyclerView);
        // Idling runs the pending layout pass. Without it the view has no width yet.
        shadowOf(Looper.getMainLooper()).idle();
        if (!attachFirst) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
            // setLayoutManager asks for a new layout, which only happens when the looper is idled
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    // upright width 600 px gives cells of 200 px; a view 960 px wide comes closest with 5 (192 px)
    @Test
    @Config(qualifiers = "w960dp-h600dp-large-land-mdpi")
    public void columnGridFitsItsColumnsToALargeScreen() {
        RecyclerView attachedAfterLayout = laidOut(false);
        // At mdpi one dp is one pixel, so this checks that the qualifiers gave the width the
        // expected span count is based on.
        assertEquals(960, attachedAfterLayout.getWidth());
        assertEquals(5, spanCount(attachedAfterLayout));
        assertEquals(5, spanCount(laidOut(true)));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-normal-land-mdpi")
    public void columnGridKeepsItsColumnsOnANormalScreen() {
        // The same size with the normal qualifier keeps the 3 columns passed to the constructor.
        assertEquals(3, spanCount(laidOut(true)));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The theme overlay lets the theme attributes in the preference layouts resolve during
        // inflation.
        ContextThemeWrapper context = new ContextThemeWrapper(app(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a phone screen");
        preference.setChecked(true);
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        // The checkbox comes from the widget layout, so it must go into widget_frame, or the
        // checkbox lookup below would find nothing.
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The inflated title starts single-line, so the later assertion shows it is binding that
        // lets it wrap.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(holder);
        assertFalse(title.isSingleLine());
        assertTrue(((Checkable) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
