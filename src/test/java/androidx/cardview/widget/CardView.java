// Stand-in for the card view class that the hooked Settings app lays its cards in, named as the hooks match it.
package androidx.cardview.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context) {
        super(context);
    }
}
