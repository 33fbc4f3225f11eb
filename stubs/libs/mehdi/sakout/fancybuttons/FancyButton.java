// Stand-in for the FancyButtons library's FancyButton (not served here), not the real library: a plain button that
// shows android:text and its background colour, clicks, and gives back from getText() what setText stored. Like the
// library's button (a plain layout) it has no minimum width.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

	public FancyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAllCaps(false);
		setMinWidth(0);
		setMinimumWidth(0);
	}
}
