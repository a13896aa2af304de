/*
 * Saves the switch position as the "chinaBypass" boolean preference on every change, using apply;
 * the activity field must be set first.
 */
package unnamed;

import android.widget.CompoundButton;

import kr.calterio.client.MainActivity;

public final class ChinaBypassListener implements CompoundButton.OnCheckedChangeListener {
	public MainActivity activity;

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.preferences.prefs.edit().putBoolean("chinaBypass", isChecked).apply();
	}
}
