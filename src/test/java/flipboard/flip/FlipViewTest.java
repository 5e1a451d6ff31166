/*
 * Drives a FlipView with raw touch events over five pages whose tags are their names. The
 * anonymous adapter reads the shared pages list, so a test changes the list and calls
 * notifyDataSetChanged to model new adapter data. setUp lays the view out at 400 by 800, which
 * gives drag distances a width to be measured against. The tests cover flipping by drag, pulling
 * past either end, and dropping pages that have left the adapter.
 */
package flipboard.flip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import flipboard.app.flipping.FlipUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlipViewTest {
    private FlipView flipView;
    /**
     * The adapter's data. Each page view is tagged with its string, so tests find pages by tag.
     */
    private final List<String> pages = new ArrayList<>();
    private final FlipAdapter adapter = new FlipAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the page's current index in pages. POSITION_NONE tells the FlipView to drop
            // a page whose tag was removed, which the last test relies on.
            int position = pages.indexOf(((View) object).getTag());
            return position < 0 ? POSITION_NONE : position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a blank View tagged with its string, so tests can tell which page is
            // showing.
            View page = new View(container.getContext());
            page.setTag(pages.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so identity is the match.
            return view == object;
        }
    };

    @Before
    public void setUp() {
        flipView = new FlipView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            pages.add("page" + i);
        }
        flipView.setAdapter(adapter);
        // Exact specs give a 400 px wide, 800 px tall view. Without measure and layout the view
        // has no size for drags.
        flipView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        flipView.layout(0, 0, 400, 800);
    }

    /**
     * Sends one down event, a move to the midpoint, a move to toX and an up event, 10 ms apart at
     * y = 400. Only the horizontal distance toX - fromX changes between calls.
     */
    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 400, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void aDragPastAThirdFlipsToTheNextPageAndReportsTheFlip() {
        List<Integer> flippedTo = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // The observer is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        FlipUtil.INSTANCE.addObserver(page -> {
            flippedTo.add(page);
            return kotlin.Unit.INSTANCE;
        });
        flipView.addOnPageChangeListener((position, byTouching) -> changes.add(position + ":" + byTouching));

        // 300 px leftward out of 400 is past a third (about 133 px), so the view flips forward to
        // page 1.
        drag(350, 50);

        assertEquals(1, flipView.getCurrentItem());
        assertEquals("page1", flipView.getCurrentView().getTag());
        assertEquals(View.VISIBLE, flipView.getCurrentView().getVisibility());
        assertTrue(flippedTo.contains(1));
        // Exactly one change, to position 1, and reported as made by touch.
        assertEquals("[1:true]", changes.toString());

        // 50 px rightward is under a third of 400, so page 1 stays.
        drag(100, 150);
        assertEquals("a short drag stays", 1, flipView.getCurrentItem());
        // 300 px rightward is past a third, so the view flips back to page 0.
        drag(50, 350);
        assertEquals(0, flipView.getCurrentItem());
    }

    @Test
    public void overFlipViewsHearHowFarTheyWerePulled() {
        // -1 marks that the release callback has not been called.
        float[] released = {-1, -1};
        flipView.addOverFlipView(new View(flipView.getContext()), new FlipView.OnOverFlipListener() {
            @Override
            public void onOverFlip(float percent) {
            }

            @Override
            public void onOverFlipRelease(float percent) {
                released[0] = percent;
            }
        });
        flipView.addEndOverFlipView(new View(flipView.getContext()), new FlipView.OnOverFlipListener() {
            @Override
            public void onOverFlip(float percent) {
            }

            @Override
            public void onOverFlipRelease(float percent) {
                released[1] = percent;
            }
        });
        // Pulling back on the first page: 200 px of a 400 px width is reported as 0.5, and no flip
        // happens.
        drag(0, 200);
        assertEquals(0.5f, released[0], 0.01f);
        assertEquals(0, flipView.getCurrentItem());

        flipView.setCurrentItem(4, false);
        // Pulling forward on the last page: 100 of 400 px gives 0.25, and the view stays on page
        // 4.
        drag(300, 200);
        assertEquals(0.25f, released[1], 0.01f);
        assertEquals(4, flipView.getCurrentItem());
    }

    @Test
    public void pagesThatLeaveTheAdapterAreDroppedAndTheCurrentPageStaysInRange() {
        flipView.setCurrentItem(4, false);
        pages.remove(4);
        pages.remove(3);
        adapter.notifyDataSetChanged();
        // Three pages remain, so the old position 4 is clamped to the last index, 2.
        assertEquals(2, flipView.getCurrentItem());
        assertEquals("page2", flipView.getCurrentView().getTag());
        // Every remaining child must carry a tag that is still in pages, so the views of removed
        // pages are gone.
        for (int i = 0; i < flipView.getChildCount(); i++) {
            assertTrue(pages.contains(flipView.getChildAt(i).getTag()));
        }
    }
}
