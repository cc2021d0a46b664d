package raltalix.reversify;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class Glider extends AppGlideModule {
    /**
     * Entry 2 is null, so readers of defaultValues must allow for it.
     */
    public static final String[] defaultValues = new String[] {
            "rescaled.png",
            "image",
            null,
            "https://api.imgur.com"
    };
}
