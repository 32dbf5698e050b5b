// Stand-in for Baidu Push's com.baidu.android.pushservice.PushManager: there is no Baidu push
// service here, so tags are kept for the process and no push arrives.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {
    private static final Set<String> sTags = new LinkedHashSet<>();

    public static synchronized void setTags(Context context, List<String> tags) {
        if (tags != null) {
            // No onSetTags callback follows, unlike Baidu Push, which reports the result there.
            sTags.addAll(tags);
        }
    }
}
