/*
 * Downloads one URL to a local path on its own thread for DataManager.downloadFile. It announces
 * 0% progress and creates any missing parent folders. FileUtils.downloadFile then streams the
 * data, and the task reports 100% or an error through the manager's onEvent.
 */
package org.alretor.android.yandexphotos.data;

import java.io.File;

import org.alretor.android.yandexphotos.util2.FileUtils;

final class DownloadTask implements Runnable
{
    DownloadTask(final DataManager manager, final String filePath, final String url)
    {
        this.manager = manager;
        this.localPath = filePath;
        this.url = url;
    }

    @Override
    public final void run()
    {
        manager.onEvent("changedItemDownloadProgress", "", new Integer(0));
        final File tmpDir = new File(localPath).getParentFile();
        if (!tmpDir.exists())
        {
            tmpDir.mkdirs();
        }
        // The manager is passed as the listener, so per-percent progress events reach every
        // registered listener. The cancel token is taken from the manager's field at this moment.
        final int result = FileUtils.downloadFile(url, localPath, manager, manager.cancelToken);
        if (result == 0)
        {
            manager.onEvent("changedItemDownloadProgress", "", new Integer(100));
        }
        else
        {
            // No file is left under the photo's name. A negative result has sent no error of its
            // own, so it is reported as an unknown error; a cancel (1) shows none.
            new File(localPath).delete();
            manager.onEvent(result < 0 ? "errorMessage" : "errorDownload", "", null);
        }
    }

    final DataManager manager;
    private final String localPath;
    private final String url;
}
