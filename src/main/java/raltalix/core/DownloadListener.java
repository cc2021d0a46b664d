/*
 * Callback contract for reporting download progress and error messages.
 */
package raltalix.core;

public interface DownloadListener
{
    void onProgress(final int progress);

    void onError(final String errorMsg);
}
