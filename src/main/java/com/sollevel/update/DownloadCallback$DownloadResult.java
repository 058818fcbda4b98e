package com.sollevel.update;

/**
 * Outcome of a download.
 */
public enum DownloadCallback$DownloadResult
{
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_FAILED,
    DOWNLOAD_INTERNAL_ERROR
}
