/*
 * Orders VpnServer objects by ascending number, the order ServerParser returns.
 */
package unnamed;

import java.util.Comparator;

public final class ServerNumberComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return Integer.valueOf(((VpnServer) left).number).compareTo(((VpnServer) right).number);
    }
}
