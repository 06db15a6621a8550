package com.sysarel.natteron.utils;

import android.content.Context;
import android.net.Uri;

import com.sysarel.natteron.videocompression.UriPathUtil;

import java.io.File;

/**
 * Turns a picked media Uri into the Uri of its file.
 */
public class AppFileManager {

    final Context context;

    public AppFileManager(Context context) {
        this.context = context;
    }

    /** A Uri with no file behind it gives null when requireFile is set, else the Uri itself. */
    public Uri resolveUri(Uri uri, boolean requireFile) {
        String path = UriPathUtil.getPath(context, uri);
        if (path != null) return Uri.fromFile(new File(path));
        return requireFile ? null : uri;
    }
}
