package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

/** A handler of command links (e.g. pugpig://zendeskhelpcenter); executeCommand is true when handled. */
public interface PPCommandUrl {
    /**
     * The parameters this command handler is set up with.
     */
    void initWithParameters(Dictionary params);

    boolean executeCommand(Uri uri);
}
