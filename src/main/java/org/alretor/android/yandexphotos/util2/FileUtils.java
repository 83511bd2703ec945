/*
 * Static file and network helpers. They stream a URL to a file with progress, cancel and result
 * codes; load a URL fully into memory; and pick the photo folder on external storage. They also
 * make file names usable on disk and join a DOM node's child text. Both download methods need a
 * declared Content-Length and stop when the stream ends early. downloadFile also reuses an
 * existing file whose size already matches.
 */
package org.alretor.android.yandexphotos.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.alretor.android.yandexphotos.data.CancelToken;
import org.alretor.android.yandexphotos.data.CollectionListener;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FileUtils
{

    /**
     * Returns 0 when the file is complete, either downloaded now or already present at the right
     * size. It returns 1 on cancel, and also after an IOException that was reported as
     * errorMessage with {"cantSave", message}. It returns -1 when the server declares no length,
     * -2 when the stream ends short and -3 on a SocketException. listener may be null; cancelToken
     * must not be.
     */
    public static int downloadFile(final String imageUrl, final String destinationFilename, final CollectionListener listener, final CancelToken cancelToken)
    {
        FileOutputStream out = null;
        BufferedInputStream bis = null;
        InputStream inputStream = null;
        try
        {
            final URL url = new URL(imageUrl);
            final URLConnection uc = url.openConnection();
            // Browser-like request headers are added to every download request.
            uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
            uc.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            uc.addRequestProperty("Accept-Encoding", "gzip,deflate");
            uc.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            uc.addRequestProperty("Accept-Language", "en-gb,en;q=0.5 ");
            uc.addRequestProperty("Keep-Alive", "300");
            uc.addRequestProperty("Connection", "keep-alive");
            uc.setDoInput(true);
            uc.getContentType();
            int contentLength = uc.getContentLength();
            // Without a declared length, neither the size check nor the progress can work. Such
            // downloads are refused with -1 before any file is touched.
            if (contentLength == -1)
            {
                return -1;
            }
            if (cancelToken.isCancelled())
                return 1;
            final File file = new File(destinationFilename);
            // An existing file of exactly the declared size counts as already downloaded and
            // returns 0 without reading the body. A file of any other size is deleted and fetched
            // again.
            if (file.exists())
            {
                long availableBytes = file.length();
                if (availableBytes == contentLength)
                    return 0;
                else if (file.exists())
                    file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            int count = 0;
            inputStream = uc.getInputStream();
            bis = new BufferedInputStream(inputStream, 8192);
            byte[] buf = new byte[8192];
            // Checked again after the stream opens, so a cancel during setup writes no data. The
            // empty file just created is left in place.
            if (cancelToken.isCancelled())
                return 1;
            int percent = 0;
            int oldpercent = 0;
            while (count < contentLength)
            {
                int readLen = bis.read(buf, 0, buf.length);
                if (readLen == -1)
                {
                    break;
                }
                count += readLen;
                out.write(buf, 0, readLen);
                if (listener != null)
                {
                    // count * 100 is computed in long so large files cannot overflow int. For
                    // example, 4,096 of 10,000 bytes gives round(40.96) = 41. An event fires only
                    // when the value changes, so a download sends at most 100 events.
                    percent = (int) Math.round((count * 100L) / ((double) contentLength));
                    if (percent != oldpercent)
                    {
                        listener.onEvent("changedItemDownloadProgress", "", new Integer(percent));
                    }
                }
                oldpercent = percent;
                if (cancelToken.isCancelled())
                    return 1;
            }
            out.flush();
            // A stream that ended before the declared length returns -2, and the partial file
            // stays on disk.
            if (count != contentLength)
                return -2;
            return 0;
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            return -3;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (listener != null)
            {
                String msg = e.getLocalizedMessage();
                // Falls back to getMessage when the localized message is missing or empty; msg may
                // still be null afterwards.
                if (msg == null || msg.equals(""))
                {
                    msg = e.getMessage();
                }
                listener.onEvent("errorMessage", "", new Object[] { "cantSave", msg });
            }
            return 1;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return 0;
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (final Exception e)
            {
            }
            try
            {
                bis.close();
            }
            catch (final Exception e)
            {
            }
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (final Exception e)
            {
            }
        }
    }

    /**
     * Builds <external storage>/YandexPhotos/ with a trailing separator. When the settings flag is
     * on and an "sd" folder exists, it builds <external storage>/sd/YandexPhotos/ instead. The
     * flag defaults to true only for the one brand and device model matched in the check.
     */
    public static String getStorageDirectory(final Context ctx)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        SharedPreferences sharedSettings = ctx.getSharedPreferences("GeneralAppSettings", Context.MODE_PRIVATE);
        boolean use_ext_sd = sharedSettings.getBoolean("settings_use_external_sd",
                (Build.BRAND.toLowerCase().indexOf("samsung") != -1 && Build.DEVICE.toLowerCase().indexOf("gt-i9000") != -1));
        if (use_ext_sd)
        {
            File file = new File(path + "sd");
            if (file.exists())
            {
                path += "sd" + File.separator;
            }
        }
        path += "YandexPhotos";
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        return path;
    }

    /**
     * Each space, ?, /, \, %, *, : and | becomes an underscore, and double quotes are removed. For
     * example, My:photo?.jpg becomes My_photo_.jpg. A null name comes back as null.
     */
    public static String sanitizeFileName(String name)
    {
        name = replaceAll(name, " ", "_");
        name = replaceAll(name, "?", "_");
        name = replaceAll(name, "/", "_");
        name = replaceAll(name, "\\", "_");
        name = replaceAll(name, "%", "_");
        name = replaceAll(name, "*", "_");
        name = replaceAll(name, ":", "_");
        name = replaceAll(name, "|", "_");
        name = replaceAll(name, "\"", "");
        return name;
    }

    /**
     * Returns the string unchanged if any argument is null. Otherwise it rescans from the start
     * after each substitution. With the single-character patterns used here, each pass replaces
     * one occurrence: "a b c" takes two passes to become "a_b_c".
     */
    private static String replaceAll(String string, final String toBeReplaced, final String replacement)
    {
        if (string == null || toBeReplaced == null || replacement == null)
        {
            return string;
        }
        int index = string.indexOf(toBeReplaced);
        while (index != -1)
        {
            string = string.substring(0, index) + replacement + string.substring(index + toBeReplaced.length());
            index = string.indexOf(toBeReplaced);
        }
        return string;
    }

    /**
     * Reads only the node's direct children and concatenates their node values. A node with no
     * children gives an empty string.
     */
    public static String getNodeText(final Node node)
    {
        String text = "";
        if (node.hasChildNodes())
        {
            final NodeList children = node.getChildNodes();
            for (int j = 0; j < children.getLength(); j++)
            {
                final Node child = children.item(j);
                text += child.getNodeValue();
            }
        }
        return text;
    }

    /**
     * Reads the whole body into memory and returns it only when exactly Content-Length bytes
     * arrived. A missing length, a short stream or any thrown error gives null. Unlike
     * downloadFile, it sends no custom headers and has no progress or cancel.
     */
    public static byte[] downloadBytes(final String imageUrl)
    {
        byte[] data = null;
        try
        {
            int count = 0;
            final URL url = new URL(imageUrl);
            final URLConnection uc = url.openConnection();
            int contentLength = uc.getContentLength();
            if (contentLength == -1)
            {
                return data;
            }
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final DataOutputStream b = new DataOutputStream(bo);
            final InputStream inputStream = uc.getInputStream();
            final BufferedInputStream bis = new BufferedInputStream(inputStream, 8192);
            byte[] buf = new byte[8192];
            while (count < contentLength)
            {
                int readLen = bis.read(buf, 0, buf.length);
                if (readLen == -1)
                {
                    break;
                }
                count += readLen;
                b.write(buf, 0, readLen);
            }
            bis.close();
            if (count == contentLength)
            {
                b.flush();
                data = bo.toByteArray();
            }
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
