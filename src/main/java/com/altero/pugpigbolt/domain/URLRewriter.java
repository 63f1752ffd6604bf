package com.altero.pugpigbolt.domain;

/**
 * Maps addresses under the source base (the live domain) to the local proxy server, which serves
 * sourceBase/path at localBase + pathPrefix + path, and back.
 */
public class URLRewriter
{
    private final String sourceBase;
    private final String localBase;

    public URLRewriter(String sourceBase, String localBase, String pathPrefix)
    {
        this.sourceBase = trimSlash(sourceBase);
        // The prefix is appended after one trailing slash is trimmed, then the result is trimmed
        // again. Example: base "L/" with prefix "/p/" gives "L/p".
        this.localBase = trimSlash(trimSlash(localBase) + pathPrefix);
    }

    /** The local address of a source address; any other address as it is. */
    public String noxyURL(String remote)
    {
        return rebase(remote, sourceBase, localBase);
    }

    /** The source address of a local address; any other address as it is. */
    public String sourceURL(String local)
    {
        return rebase(local, localBase, sourceBase);
    }

    private static String rebase(String url, String from, String to)
    {
        // The prefix match ignores case; a null or non-matching url is returned untouched.
        if (url == null || !url.regionMatches(true, 0, from, 0, from.length()))
            return url;
        String rest = url.substring(from.length());
        // Only a whole base is rebased. With base "S", the URLs "S", "S/a", "S?q" and "S#f" map,
        // but "Sx/a" does not.
        return rest.isEmpty() || "/?#".indexOf(rest.charAt(0)) >= 0 ? to + rest : url;
    }

    private static String trimSlash(String base)
    {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
