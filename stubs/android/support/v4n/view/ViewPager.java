// Stand-in for the OpenVPN UI's bundled ViewPager (android.support.v4n, not in this repo):
// the served androidx ViewPager under the name the layout and MainActivity use.
package android.support.v4n.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
