/*
 * Downloads an issue's page images, thumbnails, articles and page links for offline reading, one
 * operation at a time. The add methods count every item into maxProgress but queue only those
 * whose cache file is missing, so progress starts at the number already cached. startDownload
 * sends the first queued operation to the service. Each success or failure callback then advances
 * progress and sends the next one, until progress reaches maxProgress or cancelDownload stops
 * further sends. Image callbacks are routed through the same success and failure paths.
 */
package com.lorsavia.android.BrightSparksApp.util;

import android.content.Context;

import com.lorsavia.android.BrightSparksApp.adapters.PageAdapter;
import com.lorsavia.android.BrightSparksApp.service.ImageServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.operations.ImageServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperationImpl;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSArticleOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.BrightSparksApp.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloader implements ImageServiceDelegate, ServiceDelegate {
	private static final String LOG_TAG = "Downloader";

	public interface DownloadListener {

		/**
		 * Called once after all files have been downloaded
		 */
		public void didFinishAllDownloads();

		/**
		 * Called when a single download completes.
		 */
		public void didFinishSingleDownload();

		/**
		 * Called if a single download fails.
		 */
		public void didFailDownload();
	}

	private DocumentMetadata metadata;

	/**
	 * Operations still to send, in the order they were added (images, then articles, then links
	 * for downloadIssue); each is removed from the front when sent.
	 */
	private ArrayList<ServiceOperationImpl> pendingOperations = new ArrayList<ServiceOperationImpl>();

	private DownloadListener listener;

	private Context context;
	private LorsaviaService service;

	public Downloader(DocumentMetadata metadata, DownloadListener listener,
			Context context, LorsaviaService service) {
		this.metadata = metadata;
		this.listener = listener;
		this.context = context;
		this.service = service;
	}

	/**
	 * Example: two pages and three articles give maxProgress 4 + 3 + 2 = 9. If five of those files
	 * are missing, five operations are queued and progress starts at 4. Returns the number queued.
	 * maxProgress is never reset, so repeated calls on one instance add up.
	 */
	public int downloadIssue(List<String> articleNames,
			List<PageMetadata> pagesList, PageAdapter pageAdapter) {
		this.addPageImages(pagesList);

		this.addArticles(articleNames);

		this.addLinks(pagesList, pageAdapter);

		progress = maxProgress - pendingOperations.size();
		return pendingOperations.size();
	}

	/**
	 * Sends only the first operation; the rest follow from the completion callbacks. With nothing
	 * queued, no operation is sent and no listener method is called.
	 */
	public void startDownload() {
		startNextOperation();
	}

	/**
	 * Download a list of articles
	 */
	public int downloadArticles(List<String> articleNames) {
		this.addArticles(articleNames);
		progress = maxProgress - pendingOperations.size();
		return pendingOperations.size();
	}

	/**
	 * Stops further operations from being sent; an operation already handed to the service is not
	 * withdrawn.
	 */
	public void cancelDownload() {
		this.cancelled = true;
	}

	/**
	 * Each page adds two to maxProgress, one for the full image and one for the thumbnail, whether
	 * or not either is cached. Queued image operations neither return data nor run in the
	 * foreground.
	 */
	protected void addPageImages(List<PageMetadata> pagesList) {
		for (PageMetadata pageMetadata : pagesList) {
			String imageName = pageMetadata.getImage();
			String fileName = ImageServiceOperation.getCacheFileName(imageName);

			ImageServiceOperation operation;
			if (!new File(fileName).exists()) {
				operation = ImageServiceOperation.createImageOperation(null,
						service, imageName, this);
				operation.setReturnData(false);
				operation.setUpdateInBackground(true);
				pendingOperations.add(operation);
			}
			maxProgress++;

			String thumbName = pageMetadata.getTnImage();
			// When set, the "/mobile_tn2/" segment of the thumbnail path is swapped for
			// "/mobile_tn/" (limit 1) before the cache check and the request.
			if (useLegacyThumbnails) {
				thumbName = StringUtils.replace(thumbName, "/mobile_tn2/",
						"/mobile_tn/", 1);
			}
			fileName = ImageServiceOperation.getCacheFileName(thumbName);

			if (!new File(fileName).exists()) {
				operation = ImageServiceOperation.createImageOperation(null,
						service, thumbName, this);
				operation.setReturnData(false);
				operation.setUpdateInBackground(true);
				pendingOperations.add(operation);
			}
			maxProgress++;
		}
	}

	/**
	 * A null list adds nothing. Otherwise every article counts toward maxProgress, and its cache
	 * path is built from the operation's URL and parameter string.
	 */
	protected void addArticles(List<String> articleNames) {
		if (articleNames != null) {
			maxProgress += articleNames.size();

			WSArticleOperation operation;
			String articleName;
			String fileName;
			for (String article : articleNames) {
				operation = WSArticleOperation
						.createArticleContentOperation(context, service, this,
								metadata, article, false);
				articleName = operation.getUrl();
				fileName = ServiceOperationImpl.getCacheFileName(articleName,
						operation.getParamString());
				if (!new File(fileName).exists()) {
					operation.setUpdateInBackground(true);
					pendingOperations.add(operation);
				}
			}
		}
	}

	/**
	 * Unlike addArticles, this iterates the list without a null check, so pages must not be null.
	 * Each page adds one to maxProgress.
	 */
	protected void addLinks(List<PageMetadata> pages, PageAdapter adapter) {
		maxProgress += pages.size();
		WSPageLinksOperation operation;
		String linksName;
		String fileName;
		for (PageMetadata pageMetadata : pages) {
			operation = WSPageLinksOperation
					.createPageLinksOperation(context, service, this, metadata,
							pageMetadata.getPageNumber(), adapter);
			linksName = operation.getUrl();
			fileName = ServiceOperationImpl.getCacheFileName(linksName,
					operation.getParamString());
			if (!new File(fileName).exists()) {
				operation.setUpdateInBackground(true);
				pendingOperations.add(operation);
			}
		}
	}

	/**
	 * Removes the head of the list and sends it; while cancelled, the list is left as it is.
	 */
	private void startNextOperation() {
		if (!cancelled) {
			if (!pendingOperations.isEmpty()) {
				ServiceOperationImpl operation = pendingOperations.remove(0);
				service.addOperationToQueue(operation, this);
			}
		}
	}

	public int getProgress() {
		return progress;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * Volatile so that a cancel set on another thread is seen by the next startNextOperation call.
	 */
	private volatile boolean cancelled;
	private boolean useLegacyThumbnails = false;
	private int maxProgress = 0;
	/**
	 * Public and writable from outside. Both callbacks compare it against maxProgress to decide
	 * when the run is over.
	 */
	public int progress = 0;

	@Override
	public void didFinishServiceOperation(WSBase data, int requestId) {
		listener.didFinishSingleDownload();
		progress++;
		// Reaching maxProgress ends the run: the queue is cleared and the listener is told once.
		// Otherwise the next operation is sent.
		if (progress >= maxProgress) {
			pendingOperations.clear();
			listener.didFinishAllDownloads();
		} else {
			startNextOperation();
		}
	}

	@Override
	public void didFailServiceOperation(WSBase data, int requestId) {
		// A failure advances progress and moves on to the next operation; the last one ends the
		// download like a success does.
		progress++;
		listener.didFailDownload();
		if (progress >= maxProgress) {
			pendingOperations.clear();
			listener.didFinishAllDownloads();
		} else {
			startNextOperation();
		}
	}

	@Override
	public void serviceConnected() {
		// Nothing to do.
	}

	@Override
	public void serviceDisconnected() {
		// Nothing to do.
	}

	/**
	 * Image operations report through this delegate. They map to the service callbacks with null
	 * data and request id 0, so they count toward progress the same way.
	 */
	@Override
	public void didFinishLoadingImage(String url, WSImageView imageView) {
		didFinishServiceOperation(null, 0);
	}

	@Override
	public void didFailLoadingImage(String url, WSImageView imageView) {
		didFailServiceOperation(null, 0);

	}
}
