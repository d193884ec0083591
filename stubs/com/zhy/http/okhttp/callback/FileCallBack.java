// Stand-in for okhttputils' FileCallBack (com.zhy:okhttputils 2.6.x): streams the body into
// destFileDir/destFileName, reporting inProgress(fraction, total, id) on the main thread.
package com.zhy.http.okhttp.callback;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = new File(dir, destFileName);
        final long total = response.body().contentLength();
        long sum = 0;
        int shown = -1;
        byte[] buf = new byte[8192];
        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                final float progress = total > 0 ? sum * 1.0f / total : 0f;
                // okhttputils posts an inProgress call after every chunk read. This stub reports
                // only when the whole percent changes.
                if ((int) (progress * 100) != shown) { // one report per percent
                    shown = (int) (progress * 100);
                    OkHttpUtils.getInstance().getDelivery().execute(() -> inProgress(progress, total, id));
                }
            }
            fos.flush();
        }
        return file;
    }
}
