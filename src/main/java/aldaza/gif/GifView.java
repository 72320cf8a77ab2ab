/*
 * Plays the set GIF by drawing the frame that matches the time since setGifImage, then asking for
 * the next draw so the animation loops.
 */
package aldaza.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource, looping, as the wait dialog's loading animation.
 */
public class GifView extends View {

    private Movie m_movie = null;
    private long m_startTime = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        m_movie = Movie.decodeStream(getResources().openRawResource(resId));
        // Resetting the start time makes a new GIF play from its first frame.
        m_startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_movie == null) {
            return;
        }
        int duration = m_movie.duration();
        // Elapsed time wraps on the duration: 2500 ms into a 1000 ms GIF shows the frame at 500
        // ms, and a zero duration stays on frame 0.
        int time = duration > 0 ? (int) ((SystemClock.uptimeMillis() - m_startTime) % duration) : 0;
        m_movie.setTime(time);
        m_movie.draw(canvas, 0, 0);
        invalidate();
    }
}
