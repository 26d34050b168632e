package com.pelnedor.android.util;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Plain GET requests and file downloads into the app's files.
 */
public class HTTPRequest {
    private Context mContext;

    public HTTPRequest(Context context) {
        mContext = context;
    }

    /**
     * Returns the body, or null on any failure.
     */
    public String get(String url) {
        return Util.get(mContext, url, null);
    }

    /**
     * Saves the body as fileName in the app's files; a failed request throws.
     */
    public void fileDownload(String url, String fileName) throws IOException {
        HttpURLConnection conn = Util.open(url);
        try {
            byte[] body = Util.readBody(conn);
            OutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
