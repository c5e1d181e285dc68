/*
 * Serves a WebView's pages and resources from a disk cache when the document metadata says it is
 * offline, and fills that cache in the background while online. Online, each loaded or intercepted
 * URL goes to DownloadUrlTask, which writes the body to the path that
 * ServiceOperationImpl.getCacheFileName builds from the URL. Offline, getCacheFile looks up that
 * same path, and the file is either streamed back as a resource or loaded as a whole page after a
 * load error. The inherited metadata field gates most of this; with it null, only onPageFinished
 * still queues caching.
 */
package com.lorsavia.android.BrightSparksApp.util;

import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperationImpl;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CachingWebViewClient extends BrowserWebViewClient
{

    private static final String LOG_TAG = "CachingWebViewClient";
    
    /**
     * Upper bound on the whole cache path string returned by getCacheFileName, not just the last
     * name; a URL whose path is longer is never cached.
     */
    public static final int MAX_CACHE_FILENAME_LENGTH = 255;

    public CachingWebViewClient(DocumentMetadata doc, String[] pageMap,
            LorsaviaActivity issueActivity)
    {
        super(doc, pageMap, issueActivity);
    }

    public CachingWebViewClient()
    {
    }

    public CachingWebViewClient(LorsaviaActivity lorsaviaIssueActivity)
    {
        super(lorsaviaIssueActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // A link followed in the WebView is queued for caching before the superclass decides
        // whether to handle it.
        if (metadata != null)
        {
            downloadUrl(url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // Runs without a metadata check, so every finished page is queued; the task returns early
        // if the file is already cached.
        new DownloadUrlTask().execute(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // The page is reloaded from disk only when offline and a cache file exists; in every other
        // case the superclass reports the error.
        if (metadata != null && metadata.isOffline() && getCacheFile(failingUrl) != null)
        {
            loadFromCache(failingUrl, view);
        }
        else
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse resp = super.shouldInterceptRequest(view, url);
        if (metadata != null)
        {
            // A null result keeps the superclass response, so with nothing cached the WebView
            // falls back to its own loading.
            WebResourceResponse articleResponse = loadResourceCache(view, url, resp);
            if (articleResponse != null)
            {
                resp = articleResponse;
            }
        }
        return resp;
    }

    public WebResourceResponse loadResourceCache(WebView view, String url, WebResourceResponse resp)
    {
        WebResourceResponse cacheResp = resp;
        // There are three cases. Offline with no response, the cache file is served if one exists.
        // Online, the body is buffered or refetched for caching. Offline with a response, that
        // response is returned untouched.
        if (metadata.isOffline() && resp == null)
        {
            File cacheFile = getCacheFile(url);
            if (cacheFile != null)
            {
                try
                {
                    FileInputStream fis = new FileInputStream(cacheFile);
                    // The MIME type is guessed from the extension of the URL path, e.g. a path
                    // ending in .png gives image/png. The charset is fixed as UTF-8, and the open
                    // stream is handed to the response for the WebView to read.
                    String mimeType = URLConnection
                            .guessContentTypeFromName(new URL(url).getFile());
                    cacheResp = new WebResourceResponse(mimeType, "UTF-8", fis);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        else if (!metadata.isOffline())
        {
            try
            {

                if (resp != null)
                {
                    // The stream is read once here, so that the WebView and the cache task each
                    // get a whole copy; with two parameters the task writes its copy to the cache
                    // instead of opening a new connection.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    ServiceOperationImpl.copy(resp.getData(), data);
                    // The original stream is closed once copied, because setData replaces it with
                    // the buffered copy.
                    resp.getData().close();
                    byte[] bytes = data.toByteArray();
                    resp.setData(new ByteArrayInputStream(bytes));
                    new DownloadUrlTask().execute(url, new ByteArrayInputStream(bytes));
                }
                else
                {
                    // With no response from the superclass, the task opens its own connection to
                    // fetch the URL.
                    new DownloadUrlTask().execute(url);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return cacheResp;
    }

    public void downloadUrl(String url)
    {
        try
        {
            new DownloadUrlTask().execute(url);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the file only if it exists on disk. A missing file, or a failure while building the
     * path, gives null, which callers treat as not cached.
     */
    public File getCacheFile(String url)
    {
        try
        {
            String localFile = ServiceOperationImpl.getCacheFileName(url, "");
            File cacheFile = new File(localFile);
            if (cacheFile.exists())
            {
                return cacheFile;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole cached file as a string and loads it with the URL as both base and history
     * URL, so relative links resolve against the original location. It returns false whether or
     * not the load worked.
     */
    public boolean loadFromCache(String url, WebView view)
    {

        String mimeType;
        try
        {

            mimeType = URLConnection.guessContentTypeFromName(new URL(url).getFile());
            String data = ServiceOperationImpl.readFile(getCacheFile(url));
            view.loadDataWithBaseURL(url, data, mimeType, "UTF-8", url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Background cache writer. It takes the URL and, optionally, an InputStream of a body that was
     * already read; any other number of arguments does nothing.
     */
    public class DownloadUrlTask extends AsyncTask<Object, Void, Void>
    {

        @Override
        protected Void doInBackground(Object... params)
        {

            String url = null;
            InputStream is = null;
            // check if we are loading up a stream or redownloading

            int pLength = params.length;
            if (pLength == 2 || pLength == 1)
            {
                url = (String) params[0];
                try
                {
                    // The startsWith check admits both http and https. URLs containing the tracker
                    // domain constant are left out.
                    if (url != null && url.startsWith("http")
                            && !url.contains(Tracker.MIXPANEL_API_DOMAIN))
                    {
                        String localFile = ServiceOperationImpl.getCacheFileName(url, "");

                        // Both early returns still pass through the finally block, with no stream
                        // opened yet.
                        if (localFile.length() > MAX_CACHE_FILENAME_LENGTH)
                        {
                            LogWrapper.d(LOG_TAG, "file-name too long skipping url " + url);
                            return null;
                        }
                        if (new File(localFile).exists())
                        {
                            LogWrapper.d(LOG_TAG, "already cached " + url);
                            return null;
                        }

                        if (pLength == 2)
                        {
                            // use the inputstream;
                            is = (InputStream) params[1];
                        }
                        else
                        {
                            URLConnection conn = new URL(url).openConnection();

                            is = conn.getInputStream();
                        }

                        // Parent directories are created first so that writing succeeds when the
                        // folder for this path does not exist yet.
                        new File(localFile).getParentFile().mkdirs();
                        ServiceOperationImpl.writeStreamToFile(is, localFile);

                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        // The stream is closed after success or after a failed write, and a
                        // failure to close is ignored.
                        if (is != null)
                        {
                            is.close();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            return null;
        }

    }
}
