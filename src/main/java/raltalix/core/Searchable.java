package raltalix.core;

/**
 * Receives an upload's progress and its parsed reply. ImageUploader calls it; Main implements it.
 */
public interface Searchable
{
    void onSearchUpdate(final String title, final long time);

    void onInfoLoaded(final BuildInfo info);

    Object getActivity();
}
