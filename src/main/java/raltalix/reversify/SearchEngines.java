/*
 * Static lookup tables for the reverse image search engines. The id, icon and name arrays are
 * parallel, so index i of each describes the same engine, and the map ties each id to a URL
 * template.
 */
package raltalix.reversify;

import java.util.LinkedHashMap;

public final class SearchEngines {
    /**
     * A LinkedHashMap keeps insertion order, so iterating it yields the engines in the order of
     * the arrays as long as the static block below keeps that order.
     */
    public static final LinkedHashMap<Integer, String> searchEngineUrls = new LinkedHashMap<>();
    public static final int[] searchEngineIds = new int[]{25512, 37441, 27252, 84521, 23524, 91732, 63434, 20981, 29663, 47445};
    public static final int[] searchEngineIcons = new int[]{R.drawable.google, R.drawable.icons8_yandex_logo_512, R.drawable.icons8_bing_bing_505, R.drawable.ic_tineye, R.drawable.ic_karma_decay, R.drawable.ic_iqdb, R.drawable.ic_e621, R.drawable.ic_sna_feara, R.drawable.ic_ascii2d, R.drawable.icons8_pixiv_logo_512};
    public static final String[] searchEngineNames = new String[]{"Google", "Yandex", "Bing", "TinEye", "Karma Decay", "IQDB", "E621", "SauceNAO", "ascii2d", "WhatAnime"};

    static {
        searchEngineUrls.put(25512, "https://images.google.com/searchbyimage?image_url=");
        // Unlike the other templates, which end where an image URL can be appended, this one holds
        // the :url: token in two places.
        searchEngineUrls.put(37441, "https://yandex.com/images/touch/search?rpt=imageview&url=:url:&img_url=:url:");
        searchEngineUrls.put(27252, "https://bing.com/images/search?view=detailv2&iss=sbi&FORM=SBICAM&sbisrc=VSPromoted&idpbck=1&q=imgurl:");
        searchEngineUrls.put(84521, "http://tineye.com/search/?url=");
        searchEngineUrls.put(23524, "http://karmadecay.com/search?kdtoolver=b1&q=");
        searchEngineUrls.put(91732, "http://iqdb.org/?url=");
        searchEngineUrls.put(63434, "http://iqdb.harry.lu/?mask-explicit=on&url=");
        searchEngineUrls.put(20981, "http://saucenao.com/search.php?db=999&hide=0&database=999&url=");
        searchEngineUrls.put(29663, "https://ascii2d.net/search/url/");
        searchEngineUrls.put(47445, "https://trace.moe/?url=");
    }
}
