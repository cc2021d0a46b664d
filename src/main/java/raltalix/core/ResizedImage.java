/*
 * Immutable result of MediaUtils.createResizedImage: the chosen file, its byte length and the
 * listener passed through unchanged.
 */
package raltalix.core;

import java.io.File;

public final class ResizedImage
{
    public final long size;
    public final File file;
    public final Searchable listener;

    ResizedImage(final long size, final File file, final Searchable listener) {
        this.size = size;
        this.file = file;
        this.listener = listener;
    }
}
