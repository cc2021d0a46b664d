package raltalix.core;

/**
 * Receives an upload's progress and its parsed reply. ImageUploader calls it; Main implements it.
 */
public interface Searchable
{
    void onUploadProgress(final String size, final long percent);

    void onUploadComplete(final BuildInfo info);

    Object getActivity();
}
