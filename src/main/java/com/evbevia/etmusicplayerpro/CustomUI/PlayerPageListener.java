/*
 * Turns swipes on the player ViewPager into track changes and makes the first and last pages wrap
 * around. onPageSelected compares the new page with currentPosition and, after an 800 ms delay,
 * skips forward or back. onPageScrollStateChanged jumps to the opposite end when the pager comes
 * to rest on an edge page. That jump is itself a page change, so wrapToOppositeEnd raises
 * PlayerState.ignorePageChange first, and onPageSelected skips the track logic once and then
 * clears the flag.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.content.Context;
import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.state.PlayerState;

public class PlayerPageListener implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private int currentPosition;
    private Context context;
    /**
     * Holds the previous scroll state: it is updated only after onScrollStateIdle has run, so
     * isSettling sees the state before the current one.
     */
    private int scrollState;
    static final long humanResponseTime = 800; // time in ms
    private long lastSongId = -1;

    public PlayerPageListener(final ViewPager viewPager, final Context context) {
        this.viewPager = viewPager;
        this.context = context;
    }
    /**
     * Wraps only when the pager reaches idle from idle or dragging, so a swipe that settles onto
     * an edge page does not wrap. Example: with five pages, at rest on page 0 after a drag,
     * lastPage is 4 and the pager jumps to page 4 without animation.
     */
    private void wrapAroundIfIdle() {
        if (!isSettling()) {
            wrapToOppositeEnd();
        }
    }
    private boolean isSettling() {
        // 2 is the ViewPager settling state
        return scrollState == ViewPager.SCROLL_STATE_SETTLING;
    }
    private void wrapToOppositeEnd() {
        final int lastPage = viewPager.getAdapter().getCount() - 1;
        // The flag turns true only when a jump follows; on a middle page it is written false.
        PlayerState.getInstance().ignorePageChange = currentPosition == 0 || currentPosition == lastPage;

        if (currentPosition == 0) {
            viewPager.setCurrentItem(lastPage, false);
        } else if (currentPosition == lastPage) {
            viewPager.setCurrentItem(0, false);
        }
    }
    private void onScrollStateIdle(final int state) {
        // 0 is the ViewPager idle state
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            wrapAroundIfIdle();
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if(!PlayerState.getInstance().ignorePageChange) {
            if (position > currentPosition) {
                // Example: moving from page 2 to page 3 posts MusicPlayer.next() to run 800 ms
                // later, moving from 2 to 1 posts previous instead, and equal positions post
                // neither.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.next();
                    }
                }, humanResponseTime);
            }
            if (position < currentPosition) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.previous(context, true);
                    }
                }, humanResponseTime);

            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clear the shared value if it has not changed since the last page change,
                    // otherwise remember it for the next comparison
                    if (PlayerState.getInstance().lastAudioId == lastSongId) {
                        PlayerState.getInstance().lastAudioId = 0;
                    } else {
                        lastSongId = PlayerState.getInstance().lastAudioId;
                    }
                }
            }, 1000);
        }
        // Every change, code-driven ones too, updates currentPosition, so the next comparison is
        // against the page now shown.
        currentPosition = position;
        PlayerState.getInstance().ignorePageChange = false;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        onScrollStateIdle(state);
        scrollState = state;
    }
}
