/*
 * On each layout change, lifts the home hero by half the toolbar height. It also switches the home
 * screen between compact and regular sizes when the container's height crosses dp(420). The
 * compact holder remembers the mode last applied, so views are resized only when the mode changes.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.calterio.client.MainActivity;

public final class CompactLayoutListener implements View.OnLayoutChangeListener {
	public MainActivity activity;
	public FrameLayout container;
	/**
	 * Holds the mode last applied as a Boolean, compared with the newly computed mode before
	 * anything is resized.
	 */
	public PatternOrFlag compact;
	public ImageView icon;
	public FrameLayout.LayoutParams params;

	@Override
	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		activity.homeHero.setTranslationY(-activity.toolbar.getHeight() / 2.0f);
		// A container shorter than dp(420) is compact; for example, one 400 dp tall gets a 72 dp
		// icon, a 48 dp button and 20sp status text.
		boolean isCompact = container.getHeight() < activity.dp(420);
		if (!UpdateUtilsKt.areEqual((Boolean) compact.value, isCompact)) {
			compact.value = isCompact;
			int size = activity.dp(isCompact ? 72 : 124);
			icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			activity.statusText.setTextSize(isCompact ? 20.0f : 25.0f);
			activity.statusText.setPadding(0, activity.dp(isCompact ? 14 : 28), 0, 0);
			activity.statusDetail.setTextSize(isCompact ? 12.0f : 13.0f);
			activity.statusDetail.setPadding(0, activity.dp(isCompact ? 6 : 10), 0, 0);
			// The same params object is changed in place and set on the button again, so the new
			// height and margin take effect.
			params.height = activity.dp(isCompact ? 48 : 60);
			params.bottomMargin = activity.dp(isCompact ? 10 : 24);
			activity.connectButton.setLayoutParams(params);
		}
	}
}
