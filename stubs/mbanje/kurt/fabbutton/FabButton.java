/*
 * Stand-in for the FabButton library's view (not served by any registry): a round button whose
 * circle shows an icon, with a ring around it that spins while progress is shown. The children
 * carry the library's ids fabbutton_circle (0x7f0a00e3) and fabbutton_ring (0x7f0a00e4), which the
 * main screen looks up; clicks on the button go to the circle and the ring.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {
    private static final int CIRCLE_ID = 2131362019;
    private static final int RING_ID = 2131362020;

    private final ImageView circle;
    private final ProgressBar ring;
    private int endIcon;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        ring = new ProgressBar(context);
        ring.setId(RING_ID);
        ring.setIndeterminate(true);
        ring.setVisibility(INVISIBLE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        circle = new ImageView(context);
        circle.setId(CIRCLE_ID);
        addView(circle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The icon of the circle, and the one it shows when a progress ends. */
    public void d(int icon, int endIcon) {
        this.endIcon = endIcon;
        circle.setImageResource(icon);
    }

    /** Spins the ring; when it stops, the circle shows the end icon. */
    public void showProgress(boolean show) {
        boolean wasShown = ring.getVisibility() == VISIBLE;
        ring.setVisibility(show ? VISIBLE : INVISIBLE);
        if (wasShown && !show && endIcon != 0) {
            circle.setImageResource(endIcon);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        circle.setOnClickListener(listener);
        ring.setOnClickListener(listener);
    }
}
