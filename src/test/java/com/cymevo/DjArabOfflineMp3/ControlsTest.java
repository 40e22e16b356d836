/*
 * Tests several custom views inside a plain Activity whose content is a FrameLayout. It checks the
 * column count chosen by ColumnGridLayoutManager, title wrapping in CustomCheckboxPreference, the
 * adapter being dropped when a DetachingRecyclerView leaves the window, and the Glide module from
 * the manifest choosing ARGB_8888. layout() idles the main looper so that posted layout passes run
 * before the assertions.
 */
package com.cymevo.DjArabOfflineMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and root.
     */
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final FrameLayout root = new FrameLayout(activity);

    {
        activity.setContentView(root);
    }

    void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Attaches a list of the given width, its layout manager set before or after it is laid out.
     */
    int columns(int width, boolean widthKnownAtAttach) {
        RecyclerView list = new RecyclerView(activity);
        // The manager starts at 3 columns, and the returned span count shows whether it changed
        // that.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // With false, the manager is set before the list has a width. With true, it is set after
        // the first layout. This covers both ways the width can reach the manager.
        if (!widthKnownAtAttach) {
            list.setLayoutManager(manager);
        }
        root.addView(list, new FrameLayout.LayoutParams(width, 100));
        layout();
        if (widthKnownAtAttach) {
            list.setLayoutManager(manager);
        }
        // A second pass lets the manager recompute once it is attached and the width is known.
        layout();
        return manager.getSpanCount();
    }

    @Test
    public void keepsTheColumnCountOnAPhone() {
        // With the default qualifiers, even a 2000-pixel list keeps the 3 columns given to the
        // constructor.
        assertEquals(3, columns(2000, true));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void fitsColumnsToTheListOnATablet() {
        // A list twice the 800 pixel screen is closest to a third of the screen at 6 columns.
        assertEquals(6, columns(1600, true));
        // The answer is the same when the manager is set before the list is laid out.
        assertEquals(6, columns(1600, false));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        // Inflates the support library's stock preference layout, whose title starts as
        // single-line.
        View view = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, root, false);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());

        // Binding runs the preference's own onBindViewHolder, after which the title may take more
        // than one line.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }

    @Test
    public void detachedListDropsItsAdapter() {
        // A one-element array, so the anonymous adapter can increment it.
        int[] recycled = new int[1];
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three short rows fit in the 500-pixel list, so all three are bound and shown as
                // children.
                return 3;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                recycled[0]++;
            }
        };
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        root.addView(list, new FrameLayout.LayoutParams(500, 500));
        layout();
        assertEquals(3, list.getChildCount());

        // Removing the list from the window detaches it. Afterwards its adapter is null and all
        // three holders have been recycled.
        root.removeView(list);

        assertNull(list.getAdapter());
        assertEquals(3, recycled[0]);
    }

    @Test
    public void glideModuleIsFoundInTheManifestAndDecodesArgb8888() {
        // ManifestParser reads the GlideModule entries in the manifest, and exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        DecodeFormat[] format = new DecodeFormat[1];
        // setDecodeFormat is overridden to record the format that the module's applyOptions picks,
        // without building anything.
        modules.get(0).applyOptions(activity, new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return this;
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
