package com.sollevel.update;

/**
 * Download callback types: the outcome of a download (see ProvisionManager.onDownloadStatusNotify).
 */
public interface DownloadCallback
{
    /**
     * Outcome of a download.
     */
    enum DownloadResult
    {
        DOWNLOAD_SUCCESSFUL,
        DOWNLOAD_FAILED,
        DOWNLOAD_INTERNAL_ERROR
    }
}
