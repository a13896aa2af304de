/*
 * Runs one UpdateAction unless the updater is closed, and turns any Exception into a "failed"
 * state that keeps the last release; its fifth argument is true when running is the same object as
 * updater.checking. running is cleared in finally, so it resets on every exit.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateRunnable implements Runnable {
    public AppUpdater updater;
    public UpdateAction action;
    public AtomicBoolean running;

    @Override
    public final void run() {
        try {
            if (!updater.closed.get()) action.run();
        } catch (Exception e) {
            updater.postState(new UpdateState("failed",
                    updater.lastState.release,
                    null,
                    "업데이트 작업을 완료하지 못했어요. 다시 시도해 주세요.",
                    running == updater.checking,
                    false,
                    36));
        } finally {
            running.set(false);
        }
    }
}
