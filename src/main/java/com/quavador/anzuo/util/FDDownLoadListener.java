/*
 * Callbacks for a download's lifecycle: start, progress, success with the local file path, and
 * failure.
 */
package com.quavador.anzuo.util;

public interface FDDownLoadListener {
	public void downLoadFail();
	public void startDownLoad();
	public void onDownLoadProgress(int progress);
	public void endDownLoad(String localPath);
}
