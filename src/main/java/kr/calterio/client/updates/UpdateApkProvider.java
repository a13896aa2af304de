/*
 * Serves one downloaded update package through a single content URI, reading release data and the
 * file location from UpdateUtilsKt. validateUri guards query, getType and openFile, so any other
 * URI fails with IllegalArgumentException before release data is read. query and openFile both
 * need a downloaded release that passes isVerified. openFile also runs verifyUpdate against the
 * file before opening it read-only. Insert, delete and update are rejected.
 */
package kr.calterio.client.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppRelease;
import unnamed.Preconditions;
import unnamed.UpdateUtilsKt;

public final class UpdateApkProvider extends ContentProvider {
    /**
     * Accepts only scheme "content", an authority equal to the package name plus ".updates", the
     * encoded path "/apk/update.apk", and no query or fragment. Appending "?x=1" to an otherwise
     * valid URI makes getQuery non-null and fails. Comparing the encoded path means a
     * percent-encoded spelling of the same path does not match.
     */
    public final void validateUri(Uri uri) {
        String message;
        if (UpdateUtilsKt.areEqual(uri.getScheme(), "content")) {
            String authority = uri.getAuthority();
            Context context = getContext();
            // A missing context is reported with its own message, separate from a URI mismatch.
            if (context == null) {
                message = "Required value was null.";
            } else {
                if (UpdateUtilsKt.areEqual(authority, context.getPackageName() + ".updates") && UpdateUtilsKt.areEqual(uri.getEncodedPath(), "/apk/update.apk") && uri.getQuery() == null && uri.getFragment() == null) return;
                message = "Failed requirement.";
            }
        } else {
            message = "Failed requirement.";
        }
        // Only failing branches reach here, because the one accepted case returns early.
        Preconditions.throwIllegalArgument(message);
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            validateUri(uri);
            Context context = getContext();
            if (context == null) {
                Preconditions.throwIllegalArgument("Required value was null.");
                return null;
            }
            AppRelease release = UpdateUtilsKt.loadDownloadedRelease(context);
            // A missing or unverified release is reported as a missing file instead of an empty
            // cursor.
            if (release == null || !UpdateUtilsKt.isVerified(context, release)) throw new FileNotFoundException();
            // A null projection means both supported columns, display name first.
            if (projection == null) projection = new String[]{"_display_name", "_size"};
            List<String> selected = new ArrayList<>();
            // Unknown columns are dropped and duplicates kept, so {"_size", "title"} gives a
            // cursor with only "_size".
            for (String column : projection) if (UpdateUtilsKt.areEqual(column, "_display_name") || UpdateUtilsKt.areEqual(column, "_size")) selected.add(column);
            String[] columns = selected.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            List<Object> row = new ArrayList<>(columns.length);
            // Each kept column gets the file name built from versionName or the size as a Long;
            // versionName "1.2" gives "vpn-client-1.2.apk".
            for (String column : columns) row.add(UpdateUtilsKt.areEqual(column, "_display_name") ? "vpn-client-" + release.versionName + ".apk" : Long.valueOf(release.bytes));
            cursor.addRow(row);
            return cursor;
        } catch (Throwable error) {
            // Rethrows the caught throwable as it is, so the FileNotFoundException from the
            // release check reaches the caller still checked.
            throw sneakyThrow(error);
        }
    }

    @Override
    public final String getType(Uri uri) {
        validateUri(uri);
        // The standard MIME type for Android package archives, returned only after the URI passes
        // validation.
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        validateUri(uri);
        // Only the exact mode "r" is accepted; "rw" or "w" are refused as a missing file.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        Context context = getContext();
        if (context == null) {
            Preconditions.throwIllegalArgument("Required value was null.");
            return null;
        }
        AppRelease release = UpdateUtilsKt.loadDownloadedRelease(context);
        if (release == null) throw new FileNotFoundException();
        if (!UpdateUtilsKt.isVerified(context, release)) throw new FileNotFoundException();
        // Any exception from verifyUpdate becomes a FileNotFoundException, so the caller never
        // gets a descriptor for a file that failed this check.
        try { UpdateUtilsKt.verifyUpdate(context, UpdateUtilsKt.getUpdateFile(context), release); } catch (Exception error) { throw new FileNotFoundException("Update validation failed"); }
        return ParcelFileDescriptor.open(UpdateUtilsKt.getUpdateFile(context), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Lets query() pass on checked exceptions such as FileNotFoundException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
