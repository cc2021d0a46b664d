package raltalix.reversify;

import raltalix.core.ActivityProvider;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class Glider extends AppGlideModule {
    /**
     * Built once when the class loads. Entry 2 is null, so readers of defaultValues must allow for
     * it.
     */
    private static final ActivityProvider<String[]> defaultValuesSupplier = () -> new String[] {
            "rescaled.png",
            "image",
            null,
            "https://api.imgur.com"
    };
    public static final String[] defaultValues = defaultValuesSupplier.get();
}
