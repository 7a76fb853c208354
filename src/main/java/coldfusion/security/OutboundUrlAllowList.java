package coldfusion.security;

import coldfusion.security.settings.OutboundNetworkPolicySetting;
import coldfusion.util.RB;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether the server may fetch a URL, by the outbound network policy of
 * {@code security-settings.json}: a host on the deny list is refused and one on the allow list
 * is let through; any other host is refused when it resolves to a blocked kind of address
 * (private or loopback, link-local, cloud metadata), and otherwise gets the default action.
 * A list entry is a host name or address, {@code *.domain} for the hosts under a domain, or
 * {@code *} for every host.
 */
public final class OutboundUrlAllowList {
   /**
    * Compared against the host text and against each resolved address in getHostAddress form. That
    * is why the IPv6 entry is written uncompressed.
    */
   private static final Set<String> METADATA_HOSTS = new HashSet<>(Arrays.asList(
      "169.254.169.254", "100.100.100.200", "fd00:ec2:0:0:0:0:0:254", "metadata.google.internal", "metadata"));

   private OutboundUrlAllowList() {
   }

   public static void check(String url) {
      OutboundNetworkPolicy policy = OutboundNetworkPolicySetting.INSTANCE.get();
      String host;
      try {
         // getHost is null for a URI with no authority or with a host the URI parser cannot read,
         // such as one containing '_'.
         host = new URI(url.trim()).getHost();
      } catch (Exception e) {
         host = null;
      }
      if (host == null || host.isEmpty()) {
         throw refused(url, "no host");
      }
      host = host.toLowerCase(Locale.ROOT);
      // Brackets are removed from an IPv6 literal so it compares with list entries written without
      // them.
      if (host.startsWith("[") && host.endsWith("]")) {
         host = host.substring(1, host.length() - 1);
      }
      // The deny list is checked first, so a host on both lists is refused.
      if (matches(policy.getDenyList(), host)) {
         throw refused(host, "deny list");
      }
      // An allowed host skips the metadata and address checks, even if it resolves to a private
      // address.
      if (matches(policy.getAllowList(), host)) {
         return;
      }
      if (policy.isBlockMetadataServices() && METADATA_HOSTS.contains(host)) {
         throw refused(host, "metadata service");
      }
      InetAddress[] addresses;
      try {
         addresses = InetAddress.getAllByName(host);
      } catch (UnknownHostException e) {
         // A host that does not resolve has no addresses to check, so the default action decides.
         addresses = new InetAddress[0];
      }
      // A single blocked address among several refuses the whole host.
      for (InetAddress a : addresses) {
         if (policy.isBlockMetadataServices() && METADATA_HOSTS.contains(a.getHostAddress())) {
            throw refused(host, "metadata service");
         }
         if (policy.isBlockLinkLocal() && a.isLinkLocalAddress()) {
            throw refused(host, "link-local address");
         }
         if (policy.isBlockPrivateNetworks() && isPrivate(a)) {
            throw refused(host, "private address");
         }
      }
      if (policy.getDefaultAction() == OutboundNetworkPolicy.Action.DENY) {
         throw refused(host, "default action");
      }
   }

   private static boolean isPrivate(InetAddress a) {
      // Unique-local IPv6 is fc00::/7. Both 0xFC and 0xFD masked with 0xFE give 0xFC.
      return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isAnyLocalAddress()
         || (a instanceof Inet6Address && (a.getAddress()[0] & 0xFE) == 0xFC);
   }

   private static boolean matches(List<String> entries, String host) {
      for (String entry : entries) {
         String e = entry.trim().toLowerCase(Locale.ROOT);
         // "*.example.com" matches "a.example.com" but not "example.com" itself, because the
         // suffix kept is ".example.com".
         if (e.equals("*") || e.equals(host) || (e.startsWith("*.") && host.endsWith(e.substring(1)))) {
            return true;
         }
      }
      return false;
   }

   private static OutboundUrlNotAllowedException refused(String host, String reason) {
      return new OutboundUrlNotAllowedException(RB.getString(OutboundUrlAllowList.class, "OutboundUrlAllowList.refused", host, reason));
   }
}
