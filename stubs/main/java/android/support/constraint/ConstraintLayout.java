package android.support.constraint;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.widget.FrameLayout (a plain layout), with only the members this app calls.
 */
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Children are stacked as in a FrameLayout here; the real ConstraintLayout positions them by
 * constraints.
 */
public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
