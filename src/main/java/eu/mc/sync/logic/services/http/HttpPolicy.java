package eu.mc.sync.logic.services.http;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What outgoing requests a flow step is allowed to make.
 * <p>
 * Only https requests to hosts on the operator's allow-list are permitted.
 * With no {@code http.mode=allow} or an empty {@code http.allow} the server
 * makes no outgoing request at all. Every refusal is a sentence for the
 * operator, naming the config key to set where that helps.
 * </p>
 */
public final class HttpPolicy {

    public static final String MODE_OFF = "off";
    public static final String MODE_ALLOW_LIST = "allow";

    /** The methods a request may use. */
    private static final List<String> METHODS =
            Collections.unmodifiableList(Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE"));

    public static final int TIMEOUT_MS = 10_000;
    public static final int MAX_RESPONSE_BYTES = 256 * 1024;
    public static final int MAX_REDIRECTS = 3;

    private final String mode;
    private final List<String> allowedHosts;

    public HttpPolicy(String mode, String allowedHostsCsv) {
        // A null or blank mode means off. Any value other than "allow" also leads to refusals.
        this.mode = mode == null || mode.trim().isEmpty() ? MODE_OFF : mode.trim().toLowerCase(Locale.ROOT);
        this.allowedHosts = parseHosts(allowedHostsCsv);
    }

    public String getMode() {
        return mode;
    }

    /** Outgoing requests are permitted at all. */
    public boolean isEnabled() {
        // Both the mode and at least one listed host are needed; either alone permits nothing.
        return MODE_ALLOW_LIST.equals(mode) && !allowedHosts.isEmpty();
    }

    /**
     * Checks everything, before a connection is opened: that requests are
     * permitted at all, that the method is known, that the address is legible,
     * that it is on the list, and that the host does not resolve into a private
     * network.
     *
     * @return {@code null} when this may go ahead, otherwise a sentence for the
     *     operator that tells them what is wrong
     */
    public String refuse(String method, String url) {
        if (!MODE_ALLOW_LIST.equals(mode)) {
            return "This server does not make outgoing requests. Set http.mode=allow"
                    + " and list the host in http.allow to change that.";
        }
        if (allowedHosts.isEmpty()) {
            return "http.mode is allow, but http.allow is empty -- no host is permitted.";
        }
        // The method is trimmed and upper-cased first, so " get " passes as GET.
        if (method == null || !METHODS.contains(method.trim().toUpperCase(Locale.ROOT))) {
            return "Unsupported HTTP method.";
        }
        URI uri;
        try {
            // A relative address parses without error but has no host, and refuseByRules refuses
            // it.
            uri = new URI(url);
        } catch (Exception ex) {
            return "Not a valid address.";
        }
        return refuse(uri);
    }

    /** The same address checks for a URI that is already parsed. */
    public String refuse(URI uri) {
        String byRules = refuseByRules(uri);
        if (byRules != null) {
            return byRules;
        }
        // The DNS lookup happens only after the rules pass, so hosts that are not listed never
        // cause a lookup.
        return refuseByAddress(uri.getHost());
    }

    /**
     * Only the rules that need no DNS lookup: https and the allow-list.
     */
    public String refuseByRules(URI uri) {
        if (uri == null || uri.getHost() == null) {
            return "Not a valid address.";
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return "Only https addresses are allowed.";
        }
        if (!isAllowedHost(uri.getHost())) {
            return "The host " + uri.getHost() + " is not listed in http.allow.";
        }
        return null;
    }

    /**
     * Resolves the host into all of its addresses, every time, and refuses
     * it when it cannot be resolved or any address is internal.
     */
    private String refuseByAddress(String host) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (Exception ex) {
            return "The host " + host + " could not be resolved.";
        }
        if (addresses == null || addresses.length == 0) {
            return "The host " + host + " could not be resolved.";
        }
        // Any one internal address is enough to refuse the host.
        for (int i = 0; i < addresses.length; i++) {
            if (isInternal(addresses[i])) {
                return "The host " + host + " resolves into a private network.";
            }
        }
        return null;
    }

    /**
     * Loopback, site-local, link-local, any-local, multicast, the shared CGNAT space 100.64/10 and the IPv6
     * unique-local space fc00::/7.
     */
    static boolean isInternal(InetAddress address) {
        // Site-local covers 10/8, 172.16/12 and 192.168/16 for IPv4.
        return address.isLoopbackAddress()
                || address.isAnyLocalAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()
                || isSharedAddressSpace(address)
                || isUniqueLocal(address);
    }

    private static boolean isUniqueLocal(InetAddress address) {
        byte[] octets = address.getAddress();
        // The mask keeps the first 7 bits, so both fc00:: and fd00:: addresses match.
        return octets.length == 16 && (octets[0] & 0xFE) == 0xFC;
    }

    private static boolean isSharedAddressSpace(InetAddress address) {
        byte[] octets = address.getAddress();
        if (octets.length != 4) {
            return false;
        }
        int first = octets[0] & 0xFF;
        int second = octets[1] & 0xFF;
        return first == 100 && second >= 64 && second <= 127;
    }

    private boolean isAllowedHost(String host) {
        String wanted = host.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < allowedHosts.size(); i++) {
            String allowed = allowedHosts.get(i);
            // An exact entry, or any subdomain of it.
            if (wanted.equals(allowed) || wanted.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts comma-separated hosts with or without an http(s):// prefix and
     * a path, in upper or lower case.
     */
    private static List<String> parseHosts(String csv) {
        List<String> hosts = new ArrayList<String>();
        if (csv == null) {
            // No list yields an empty list, and with it isEnabled() is false.
            return Collections.unmodifiableList(hosts);
        }
        String[] parts = csv.split(",");
        for (int i = 0; i < parts.length; i++) {
            String host = parts[i].trim().toLowerCase(Locale.ROOT);
            if (host.startsWith("https://")) {
                host = host.substring("https://".length());
            } else if (host.startsWith("http://")) {
                host = host.substring("http://".length());
            }
            int slash = host.indexOf('/');
            if (slash >= 0) {
                host = host.substring(0, slash);
            }
            // Empty pieces, as from ",," or a trailing comma, never become entries.
            if (!host.isEmpty()) {
                hosts.add(host);
            }
        }
        return Collections.unmodifiableList(hosts);
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }
}
