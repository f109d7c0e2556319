/*
 * Stand-in for the FabButton library's view (not served by any registry): a round button whose
 * circle shows an icon, with a ring around it that spins while progress is shown. The children
 * carry the library's ids fabbutton_circle and fabbutton_ring, which the main screen looks up;
 * clicks on the button go to the circle and the ring.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valtavo.intothedarknew.R;

/**
 * The layout's XML attributes for icon and colours are not read here, unlike the library's view;
 * the ring is a plain indeterminate ProgressBar.
 */
public class FabButton extends FrameLayout {
    private final ImageView circle;
    private final ProgressBar ring;
    private int endIcon;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        ring = new ProgressBar(context);
        ring.setId(R.id.fabbutton_ring);
        ring.setIndeterminate(true);
        ring.setVisibility(INVISIBLE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        circle = new ImageView(context);
        circle.setId(R.id.fabbutton_circle);
        addView(circle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The icon of the circle, and the one it shows when a progress ends. */
    public void setIcon(int icon, int endIcon) {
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
