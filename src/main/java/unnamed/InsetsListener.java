/*
 * Pads each side of the view by the combined system bar and keyboard insets, and returns the
 * insets unconsumed for further dispatch.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Pads the view by the system bar and IME insets. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets types = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(types.left, types.top, types.right, types.bottom);
        return windowInsets;
    }
}
