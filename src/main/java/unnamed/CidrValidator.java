/*
 * Validates user input. IPv4 CIDR bypass routes are checked and rewritten into canonical form, and
 * server, username and password are checked in that order. Each failure is reported through
 * Preconditions with a fixed error code, and the method returns right after reporting.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class CidrValidator {
    /**
     * Accepts hosts such as 12.demo.example: a number with no leading zero and up to nine digits,
     * then the fixed suffix.
     */
    public static final Pattern serverHostPattern = Pattern.compile("[1-9][0-9]{0,8}\\.demo\\.example");
    public static final Pattern dottedNamePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    /** Canonical form of an IPv4 CIDR route, or null after reporting {@code invalid_bypass_route}. */
    public static String normalizeCidr(String cidr) {
        String[] parts = cidr.split("/", -1);
        // The prefix may have one or two digits, so 08 passes here and is written back as 8.
        if (parts.length != 2 || !parts[1].matches("[0-9]{1,2}")) {
            Preconditions.throwIllegalArgument("invalid_bypass_route");
            return null;
        }
        int prefix = Integer.parseInt(parts[1]);
        if (prefix < 1 || prefix > 32) {
            Preconditions.throwIllegalArgument("invalid_bypass_route");
            return null;
        }
        String[] octets = parts[0].split("\\.", -1);
        if (octets.length != 4) {
            Preconditions.throwIllegalArgument("invalid_bypass_route");
            return null;
        }
        long address = 0;
        StringBuilder normalized = new StringBuilder();
        for (String octet : octets) {
            // Leading zeros are rejected, so 010 fails, while 256 passes the pattern and is caught
            // by the range check below.
            if (!octet.matches("0|[1-9][0-9]{0,2}")) {
                Preconditions.throwIllegalArgument("invalid_bypass_route");
                return null;
            }
            int parsed = Integer.parseInt(octet);
            if (parsed > 255) {
                Preconditions.throwIllegalArgument("invalid_bypass_route");
                return null;
            }
            address = (address << 8) | parsed;
            if (normalized.length() > 0) normalized.append('.');
            normalized.append(parsed);
        }
        // Keeps the top prefix bits; for example, /24 gives 0xFFFFFF00.
        long mask = prefix == 32 ? 0xffff_ffffL : (0xffff_ffffL << (32 - prefix)) & 0xffff_ffffL;
        // Host bits below the prefix must be zero.
        if ((address & mask) != address) {
            Preconditions.throwIllegalArgument("invalid_bypass_route");
            return null;
        }
        return normalized.append('/').append(prefix).toString();
    }

    /** Checks the server host, username and password, reporting the first invalid one. */
    public static void validateCredentials(String server, String user, String password) {
        if (server == null || !serverHostPattern.matcher(server).matches()) {
            Preconditions.throwIllegalArgument("invalid_server");
            return;
        }
        // The trimmed username must be non-empty, but the length limit of 256 applies to the
        // untrimmed text.
        if (user == null || user.trim().isEmpty() || user.length() > 256) {
            Preconditions.throwIllegalArgument("invalid_username");
            return;
        }
        for (int index = 0; index < user.length(); index++) {
            if (Character.isISOControl(user.charAt(index))) {
                Preconditions.throwIllegalArgument("invalid_username");
                return;
            }
        }
        // Unlike the username, a password made only of spaces is accepted; only an empty or
        // over-long password, or one with control characters, fails.
        if (password == null || password.isEmpty() || password.length() > 256) {
            Preconditions.throwIllegalArgument("invalid_password");
            return;
        }
        for (int index = 0; index < password.length(); index++) {
            if (Character.isISOControl(password.charAt(index))) {
                Preconditions.throwIllegalArgument("invalid_password");
                return;
            }
        }
    }
}
