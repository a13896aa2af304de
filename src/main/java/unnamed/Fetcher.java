/*
 * A single-method callback that maps one value to another and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface Fetcher {
    Object request(Object value) throws IOException;
}
