/*
 * Lets signature processing run without network access. It claims every http: or https: URI and
 * then throws instead of fetching it, so such a reference fails rather than being downloaded.
 */
package jp.co.renriza.paytax.pki;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * オフライン用リゾルバー<BR>
 * ネットワーク上のリソース(http, https)を取得しない。
 * 同一文書内の参照("#id")はxmlsec標準のリゾルバーが解決する。
 */
public class OfflineResolver extends ResourceResolverSpi {

    public boolean engineCanResolveURI(ResourceResolverContext context) {
        String uri = context.uriToResolve;
        // A null URI, or any other scheme, is left to the other resolvers.
        return uri != null && (uri.startsWith("http:") || uri.startsWith("https:"));
    }

    public XMLSignatureInput engineResolveURI(ResourceResolverContext context)
        throws ResourceResolverException {
        throw new ResourceResolverException("generic.EmptyMessage",
                new Object[] {"offline: " + context.uriToResolve}, context.uriToResolve, context.baseUri);
    }
}
