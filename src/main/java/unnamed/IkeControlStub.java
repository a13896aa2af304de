/*
 * Accepts one transaction code, FIRST_CALL_TRANSACTION, reads a command string and a Bundle, and
 * passes them to the subclass's execute. A result goes back as a Bundle, while failures go back
 * only as short fixed-form names, so exception details are not written to the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IkeControlStub extends Binder {

    public abstract Bundle execute(String command, Bundle extras);

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != Binder.FIRST_CALL_TRANSACTION) {
            // Other codes, such as the interface descriptor query, fall through to the Binder
            // default.
            return super.onTransact(code, data, reply, flags);
        }
        // Only calls from this app's own uid are accepted
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            throw new SecurityException("ike_control_denied");
        }
        // Throws SecurityException when the caller's interface token differs.
        data.enforceInterface("kr.calterio.client.vpn.IkeControl");
        String command = data.readString();
        Bundle request = data.readBundle(this.getClass().getClassLoader());
        // A missing Bundle becomes an empty one so execute always receives a non-null request.
        if (request == null) request = new Bundle();
        try {
            Bundle result = execute(command, request);
            reply.writeNoException();
            reply.writeBundle(result);
        } catch (IllegalArgumentException e) {
            String publicName = e.getMessage();
            // Only messages made of lowercase letters and underscores pass: bad_mode is returned
            // as is, while "Bad mode: 3" becomes ike_request_failed.
            if (publicName == null || !publicName.matches("[a-z_]+")) publicName = "ike_request_failed";
            reply.writeException(new IllegalArgumentException(publicName));
        } catch (Exception e) {
            reply.writeException(new IllegalStateException("ike_request_failed"));
        } finally {
            // Cleared after every call, whether execute returned or threw.
            request.clear();
        }
        return true;
    }
}
