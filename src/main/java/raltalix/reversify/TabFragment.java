package raltalix.reversify;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import raltalix.core.DownloadListener;
import raltalix.core.MediaUtils;
import raltalix.core.Prefs;
import raltalix.core.ScrollingWeb;

import java.net.URLEncoder;

/**
 * One engine's page. A search is remembered in url and loaded once the page exists.
 */
public final class TabFragment extends Fragment {
    public String url;
    private ScrollingWeb webView;

    public static TabFragment newInstance(final int engineId) {
        final TabFragment fragment = new TabFragment();
        final Bundle args = new Bundle();
        args.putInt("engine", engineId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        webView = new ScrollingWeb(inflater.getContext());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(Prefs.isPrefEnabled(R.id.pref_desktop_mode) ? MediaUtils.userAgent : Main.userAgent);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                if (getActivity() instanceof DownloadListener)
                    ((DownloadListener) getActivity()).onProgress(newProgress);
            }
        });
        if (url != null) webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }

    /**
     * Shows this engine's results for an image URL. Unless forced, a search already shown is kept;
     * reload reloads the page shown instead of loading it again.
     */
    public void loadSearch(final String query, final boolean force, final boolean reload) {
        String encoded;
        try {
            encoded = URLEncoder.encode(query, "UTF-8");
        } catch (final Exception e) {
            encoded = query;
        }
        final String target = Prefs.buildUrl(encoded, requireArguments().getInt("engine"));
        if (!force && target.equals(url)) return;
        url = target;
        if (webView == null) return;
        if (reload && target.equals(webView.getUrl())) webView.reload();
        else webView.loadUrl(target);
    }

    /**
     * A new search: shown like loadSearch, then offered for QR sync and put at the top of the
     * recent list, as the legacy search does.
     */
    public void loadUrl(final String query, final boolean force, final boolean reload) {
        loadSearch(query, force, reload);
        ShibaUtils.updateQrItemVisibility(url);
        ShibaUtils.addToRecent(query);
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
