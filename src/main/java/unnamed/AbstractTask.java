package unnamed;

/**
 * The root of BaseTask; it declares nothing and only gives a shared abstract type.
 */
public abstract class AbstractTask {
}
