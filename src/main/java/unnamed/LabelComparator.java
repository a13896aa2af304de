/*
 * Orders ResolveInfo entries by their loaded label with case-sensitive String.compareTo, null
 * labels first; for example "Zoom" sorts before "alarm" because 'Z' is 90 and 'a' is 97.
 */
package unnamed;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

import kr.calterio.client.MainActivity;

public final class LabelComparator implements Comparator<Object> {
    public MainActivity activity;

    @Override
    public final int compare(Object o1, Object o2) {
        ResolveInfo r1 = (ResolveInfo) o1;
        ResolveInfo r2 = (ResolveInfo) o2;
        String a = r1.loadLabel(activity.getPackageManager()).toString();
        String b = r2.loadLabel(activity.getPackageManager()).toString();
        if (a == null) return (b == null) ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
