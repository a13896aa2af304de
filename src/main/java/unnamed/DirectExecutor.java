/*
 * Executor that runs each submitted task at once on the calling thread.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        command.run();
    }
}
