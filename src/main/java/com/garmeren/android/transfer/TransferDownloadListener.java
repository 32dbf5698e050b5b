package com.garmeren.android.transfer;

/**
 * Listener of TransferMgr.download, which does not download yet; nothing is called on it.
 */
public interface TransferDownloadListener {
}
