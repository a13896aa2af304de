package unnamed;

/**
 * Adds nothing to BaseTask; it only gives a shared abstract type.
 */
public abstract class AbstractTask extends BaseTask {
}
