package app.bribero.mobile;

import java.net.URI;
import java.util.Locale;

final class PairingTarget {
    private PairingTarget() {}

    /** scheme://host[:port] of an http or https address with a host and no user info, lower-cased. */
    static String origin(String address) {
        if (address == null) throw new IllegalArgumentException("no host address");
        URI uri = URI.create(address);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null
                || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("not an http(s) host address: " + address);
        }
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
