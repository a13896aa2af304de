/*
 * Calls updateAccountUi on the activity on every text change in the watched field; the before and
 * after hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import kr.calterio.client.MainActivity;

public final class TextChangeListener implements TextWatcher {
    public MainActivity activity;

    @Override
    public final void beforeTextChanged(CharSequence s, int a, int b, int c) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int a, int b, int c) {
        activity.updateAccountUi();
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
