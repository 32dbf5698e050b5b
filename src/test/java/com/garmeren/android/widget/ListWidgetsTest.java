package com.garmeren.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.UploadProgressDialog;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The widgets of the lists and screens doing what their screens ask of them: pull to refresh, the
 * card pager's paging, the hold-to-talk buttons, the letter index, the floating window, the filter
 * bar with its menu, the top banner pager and the upload progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

    private static MotionEvent touch(int action, float x, float y, long down) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void pullingTheListFarEnoughRefreshesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HVRefreshLayout layout = new HVRefreshLayout(activity);
        layout.setOrient(HVRefreshLayout.Orient.VERTICAL);
        View list = new View(activity);
        layout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);
        layout(layout, 480, 800);
        final int[] refreshed = {0};
        layout.setOnRefreshListener(() -> refreshed[0]++);
        float density = activity.getResources().getDisplayMetrics().density;

        // A short pull springs back.
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100 + 20 * density, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100 + 40 * density, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100 + 40 * density, down));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, refreshed[0]);

        // Past 80 dp it refreshes, and holds until the screen says it is done.
        down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100 + 20 * density, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100 + 120 * density, down));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100 + 120 * density, down));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, refreshed[0]);
        assertTrue(layout.isRefreshing());
        layout.setRefreshing(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void cardPagerSwipesTheWayItsChannelSaysAndCanBeLocked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HVViewPager pager = new HVViewPager(activity);
        final List<View> pages = new ArrayList<>();
        pager.setAdapter(new HVPagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("card " + position);
                container.addView(page);
                pages.add(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        layout(pager, 480, 800);
        final int[] selected = {-1};
        pager.addOnPageChangeListener(new HVViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected[0] = position;
            }
        });

        // timelineStyle 2: the cards go one under the other.
        pager.setSwipeOrient(2);
        layout(pager, 480, 800);
        View second = pages.get(1);
        assertEquals(-480f, second.getTranslationX(), 1f);
        assertEquals(800f, second.getTranslationY(), 1f);
        pager.setSwipeOrient(1);
        assertEquals(0f, second.getTranslationY(), 0f);

        // "show" in the channel locks the cards: a swipe does nothing, the code still moves them.
        pager.noScroll(true);
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 240, 700, SystemClock.uptimeMillis())));
        pager.setCurrentItem(1, false);
        assertEquals(1, selected[0]);
    }

    @Test
    public void holdButtonsTellTapHoldMoveAndRelease() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HoldTextButton talk = new HoldTextButton(activity);
        activity.setContentView(talk);
        final List<String> heard = new ArrayList<>();
        talk.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View view) {
                heard.add("click");
            }

            @Override
            public void onHoldStart(View view) {
                heard.add("start");
            }

            @Override
            public void onHoldMove(View view, float shift) {
                heard.add("move " + Math.round(shift));
            }

            @Override
            public void onHoldEnd(View view) {
                heard.add("end");
            }
        });

        long down = SystemClock.uptimeMillis();
        talk.onTouch(talk, touch(MotionEvent.ACTION_DOWN, 10, 10, down));
        talk.onTouch(talk, touch(MotionEvent.ACTION_UP, 10, 10, down));
        assertEquals(Arrays.asList("click"), heard);

        heard.clear();
        talk.onTouch(talk, touch(MotionEvent.ACTION_DOWN, 10, 10, down));
        talk.onLongClick(talk);
        talk.onTouch(talk, touch(MotionEvent.ACTION_MOVE, 10, 50, down));
        talk.onTouch(talk, touch(MotionEvent.ACTION_UP, 10, 50, down));
        assertEquals(Arrays.asList("start", "move 40", "end"), heard);

        // A hold left to run out ends by itself.
        heard.clear();
        talk.setTimeout(1000L);
        talk.onTouch(talk, touch(MotionEvent.ACTION_DOWN, 10, 10, down));
        talk.onLongClick(talk);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("start", "end"), heard);
    }

    @Test
    public void aHoldTheScreenTakesOverEndsAndTheNextTapIsATap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HoldTextButton talk = new HoldTextButton(activity);
        activity.setContentView(talk);
        final List<String> heard = new ArrayList<>();
        talk.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View view) {
                heard.add("click");
            }

            @Override
            public void onHoldStart(View view) {
                heard.add("start");
            }

            @Override
            public void onHoldMove(View view, float shift) {
            }

            @Override
            public void onHoldEnd(View view) {
                heard.add("end");
            }
        });

        // The list around the button takes the gesture over: the button gets a cancel, not an up.
        long down = SystemClock.uptimeMillis();
        talk.onTouch(talk, touch(MotionEvent.ACTION_DOWN, 10, 10, down));
        talk.onLongClick(talk);
        talk.onTouch(talk, touch(MotionEvent.ACTION_CANCEL, 10, 10, down));
        assertEquals(Arrays.asList("start", "end"), heard);
        down = SystemClock.uptimeMillis();
        talk.onTouch(talk, touch(MotionEvent.ACTION_DOWN, 10, 10, down));
        talk.onTouch(talk, touch(MotionEvent.ACTION_UP, 10, 10, down));
        assertEquals(Arrays.asList("start", "end", "click"), heard);
    }

    @Test
    public void letterIndexTellsTheLetterUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IndexSliderBar bar = new IndexSliderBar(activity);
        activity.setContentView(bar);
        layout(bar, 40, 270);
        final List<String> letters = new ArrayList<>();
        bar.setOnTouchLetterChangeListenner((show, letter) -> letters.add((show ? "" : "up ") + letter));
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 15, down));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 25, down));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 265, down));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 400, down));
        assertEquals(Arrays.asList("A", "B", "Z", "up Z"), letters);
    }

    @Test
    public void floatingWindowFollowsTheFingerAndTapsThrough() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(200, 200,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
        FloatLayoutWindow window = new FloatLayoutWindow(activity);
        View anchor = new View(activity);
        window.addView(anchor);
        windowManager.addView(window, params);
        window.setWindow(windowManager, params);
        window.setAnchorView(anchor);
        final View[] tapped = new View[1];
        window.setOnClickListener(v -> tapped[0] = v);

        long down = SystemClock.uptimeMillis();
        anchor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        MotionEvent drag = MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 80, 90, 0);
        anchor.dispatchTouchEvent(drag);
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        anchor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 80, 90, 0));
        anchor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 80, 90, 0));
        assertEquals(anchor, tapped[0]);
    }

    @Test
    public void filterBarPicksFromItsMenuAndToggles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        OptionFilterBar bar = new OptionFilterBar(activity);
        OptionMenuPanel panel = new OptionMenuPanel(activity);
        root.addView(bar);
        root.addView(panel);
        activity.setContentView(root);
        bar.setMenuPanel(panel);
        panel.setFilterBar(bar);
        final List<String> filtered = new ArrayList<>();
        bar.setListener((index, selected) -> filtered.add(index + ":" + selected));

        OptionFilterConfig type = new OptionFilterConfig();
        type.index = 0;
        type.key = "sField_1";
        type.texts = new String[]{"Any", "Cars", "Bikes"};
        type.values = new String[]{"0", "3", "4"};
        OptionFilterConfig order = new OptionFilterConfig();
        order.index = 5;
        order.key = "sOrder";
        order.texts = new String[]{"Newest", "Nearest"};
        List<OptionFilterConfig> configs = new ArrayList<>();
        configs.add(type);
        configs.add(order);
        bar.setData(configs);
        assertEquals(2, bar.getChildCount());

        // A tap opens the menu of that filter; a pick closes it and filters.
        bar.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup choices = (ViewGroup) panel.getChildAt(0);
        assertEquals(2, choices.getChildCount());
        choices.getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Arrays.asList("5:1"), filtered);
        assertEquals("1", bar.getParameters().get(5));

        bar.getChildAt(0).performClick();
        ((ViewGroup) panel.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("4", bar.getParameters().get(0));
        assertEquals("1", bar.getParameters().get(5));
        assertTrue(((TextView) bar.getChildAt(0)).getText().toString().startsWith("Bikes"));

        // Back to "Any" takes that filter off.
        bar.getChildAt(0).performClick();
        ((ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        assertNull(bar.getParameters().get(0));

        // A toggle channel (dFieldToggle) moves a filter on at each tap, without a menu.
        panel.setMode(OptionMenuPanel.Mode.IMMEDIATELY);
        bar.getChildAt(1).performClick();
        assertNull(bar.getParameters().get(5));
        bar.getChildAt(1).performClick();
        assertEquals("1", bar.getParameters().get(5));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void topBannerTurnsItsPagesAndOpensTheOneTapped() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TopViewPager banner = new TopViewPager(activity, 300);
        View content = banner.getContentView();
        activity.setContentView(content);
        List<Entry> channels = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            Event channel = new Event();
            channel.ID = 500 + id;
            channel.DeviceName = "Banner " + id;
            channels.add(channel);
        }
        banner.setData(channels);
        android.support.v4.view.ViewPager pager = content.findViewById(R.id.top_view_pager);
        PagerFlipperBar dots = content.findViewById(R.id.flipper_bar);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getCount());

        // The interval is in seconds; the first turn comes at once.
        banner.setAutoRotation(5);
        for (int i = 0; i < 100 && pager.getCurrentItem() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dots.getIndex());

        // The pages are made in order (the one shown and one on each side).
        assertEquals(3, pager.getChildCount());
        pager.getChildAt(pager.getCurrentItem()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(502L, opened.getLongExtra("eventId", 0));
    }

    @Test
    public void uploadProgressTellsHowFarAndLetsAFailedOneGo() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] cancelled = {false};
        UploadProgressDialog.ProgressChanger changer = UploadProgressDialog.show(activity, "Uploading 0%", () -> cancelled[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changer, UploadProgressDialog.show(activity, "again", null));
        UploadProgressDialog dialog = (UploadProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("uploadprogress");
        TextView tip = dialog.getView().findViewById(R.id.broadcast_upload_tip);
        assertEquals("Uploading 0%", tip.getText().toString());

        changer.progressChanged("Uploading 40%");
        assertEquals("Uploading 40%", tip.getText().toString());
        changer.failure();
        View confirm = dialog.getView().findViewById(R.id.confirm_btn);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        // Once closed, the next upload gets a new dialog.
        assertTrue(UploadProgressDialog.show(activity, "Next", null) != changer);
    }

    @Test
    public void topBannerShowsTheNewPagesWhenItsDataChanges() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TopViewPager banner = new TopViewPager(activity, 300);
        View content = banner.getContentView();
        activity.setContentView(content);
        List<Entry> first = new ArrayList<>();
        List<Entry> second = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            Event channel = new Event();
            channel.ID = 500 + id;
            first.add(channel);
            if (id <= 2) {
                Event next = new Event();
                next.ID = 600 + id;
                second.add(next);
            }
        }
        banner.setData(first);
        shadowOf(Looper.getMainLooper()).idle();
        banner.setData(second);
        shadowOf(Looper.getMainLooper()).idle();

        // Every page shown now opens one of the new channels.
        android.support.v4.view.ViewPager pager = content.findViewById(R.id.top_view_pager);
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            long id = opened.getLongExtra("eventId", 0);
            assertTrue("opened " + id, id == 601L || id == 602L);
        }
    }

    @Test
    public void gridPagerLaysTheActionsOutPageByPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridPagerView pager = new GridPagerView(activity);
        activity.setContentView(pager);
        final List<Integer> made = new ArrayList<>();
        final List<Integer> pagesShown = new ArrayList<>();
        GridPagerView.GridPagerAdapter adapter = new GridPagerView.GridPagerAdapter(activity, 10, 4, 2, idx -> {
            made.add(idx);
            final TextView tile = new TextView(activity);
            tile.setText(idx < 10 ? "action " + idx : "");
            return new GridPagerView.TileHolder() {
                @Override
                public View getView() {
                    return tile;
                }
            };
        }, pagesShown::add);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(adapter);
        layout(pager, 480, 400);

        // Ten actions in four columns and two rows: two pages, eight a page.
        assertEquals(2, adapter.getCount());
        assertEquals(8, adapter.getHolderCache().get(0).size());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), made.subList(0, 8));
        pager.setCurrentItem(1, false);
        assertEquals(Arrays.asList(1), pagesShown);
        assertEquals(8, made.get(8).intValue());
    }
}
