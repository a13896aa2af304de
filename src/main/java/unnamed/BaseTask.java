/*
 * Abstract subclass of AbstractTask that declares no members of its own.
 */
package unnamed;

abstract public class BaseTask extends AbstractTask {

}
