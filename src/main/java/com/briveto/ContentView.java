/*
 * WebView that loads one Content URL at a time, shows a spinner while it loads, and reports the
 * outcome once to the Completion passed to loadContent. Its web client counts page starts and
 * finishes in loadCount and settles the load when the count returns to zero, or earlier on a
 * main-frame error. Every loaded item is also pushed onto a persisted history of at most ten
 * entries, and a null request is resolved to the newest of them. Links using the swirl scheme run
 * as commands instead of navigating.
 */
package com.briveto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.briveto.swirl.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContentView extends WebView {

    private Context context;

    public ContentView(Context context) {
        super(context);
        this.context = context;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        String defaultUserAgent = getSettings().getUserAgentString();
        getSettings().setUserAgentString(defaultUserAgent + " SwirlSDK");

        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        enableSlowWholeDocumentDraw();

        setWebContentsDebuggingEnabled(true);

        setOverScrollMode(OVER_SCROLL_ALWAYS);

        setWebViewClient(new ContentWebClient());

        // The background is black with alpha 1 out of 255, so it is almost fully transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    // Loading

    public static final int ERROR_LOAD_CANCELLED = -100;

    private int		loadCount = 0;

    private Content content;
    private Completion completion;

    private void complete(int status) {
        // The field is cleared before the call, so a completion that starts another load, or a
        // second finish, cannot invoke it twice.
        if(completion != null) {
            final Completion c = completion;
            completion = null;
            c.complete(status);
        }
    }

    private void finishLoading(int status) {
        // Failure forgets the content, so a retry with the same identifier reloads instead of
        // taking the same-content shortcut.
        if (status != 0) {
            content = null;
        }
        hideLoadingView();
        complete(status);
    }

    public void loadContent(Content content, Completion completion) {
        // Null content means the newest history entry, and the empty page when the history is
        // empty.
        if (content == null) {
            content = getLastContent();
        }
        if (content != null && this.content != null) {
            // Same identifier: the new completion replaces the old one, which is never called. If
            // nothing is loading it completes with 0 at once; otherwise the running load settles
            // it.
            if (content.getIdentifier().equals(this.content.getIdentifier())) {
                // same content
                this.completion = completion;
                if (loadCount == 0) {
                    complete(0);
                }
                return;
            }
        }

        // A load still in progress is stopped, and its completion receives ERROR_LOAD_CANCELLED
        // before the new one is stored.
        if (loadCount > 0) {
            // if content is currently loading
            //   then stop loading current content
            stopLoading();
            // and call completion with "Load cancelled" error
            finishLoading(ERROR_LOAD_CANCELLED);
        }

        this.content = content;
        this.completion = completion;
        updateContentHistory(content);

        if (content != null) {
            // The counter restarts at zero, so the page events of this load alone decide when it
            // finishes.
            loadCount = 0;
            showLoadingView();
            loadUrl(content.getURL().toString());
            Log.i(this, "url: " + content.getURL());
        } else {
            loadData(getEmptyContentHtml(), "text/html", "UTF-8");
        }
    }

    // Loading View

    private View loadingView;

    protected View getLoadingView() {
        return inflate(context, R.layout.loading_spinner, null);
    }

    private void showLoadingView() {
        hideLoadingView();
        loadingView = getLoadingView();
        if (loadingView != null) {
            addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // hide the spinner after a timeout
            MainLoop.getHandler().postDelayed(hideLoadingViewDeferred, Settings.getLong("content_spinner_timeout", Util.SECONDS(5)));
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            removeView(loadingView);
            loadingView = null;
            MainLoop.getHandler().removeCallbacks(hideLoadingViewDeferred);
        }
    }

    private Runnable hideLoadingViewDeferred = new Runnable() {

        public void run() {
            hideLoadingView();
        }

    };
    
    protected String getEmptyContentHtml() {
        return "<html style=\"height:100%;\"><head></head><body style=\"height:100%;display:flex;\"><div style=\"height:40%;font-size:24px;margin:auto;font-family:AvenirLT-Light,sans-serif;font-style:italic;color:#505050\">No Content</div><div style=\"height:60%;display:flex;\"></div></body></html>";
    }

    // Content History

    private static final String CONTENT_HISTORY = "content_history";
    private static final int CONTENT_HISTORY_MAX = 10;

    void updateContentHistory(Content content) {
        if (content != null) {
            // Append to content history
            // - remove from list (if it exists)
            // - update timestamp (to this moment)
            // - insert at front of list
            // - limit list length (10 entries)

            List<Content> contentHistory = getContentHistory();
            if (contentHistory == null) {
                contentHistory = new ArrayList<>();
            }

            // indexOf relies on Content.equals, so an existing entry is moved to the front instead
            // of being duplicated. With ten stored entries a new item makes eleven, and the oldest
            // is dropped.
            int index = contentHistory.indexOf(content);
            if (index != -1) {
                contentHistory.remove(index);
            }

            try {
                content.setTimestamp(System.currentTimeMillis());

                contentHistory.add(0, content);
                while (contentHistory.size() > CONTENT_HISTORY_MAX) {
                    contentHistory.remove(contentHistory.size() - 1);
                }

                setContentHistory(contentHistory);
            } catch (Throwable t) {
                Log.e(this, Log.getStackTraceString(t));
            }
        }
    }

    Content getLastContent() {
        List<Content> content = getContentHistory();
        // getContentHistory always returns a list, possibly empty, so the size check is enough
        // here.
        return content.size() > 0 ? content.get(0) : null;
    }

    public List<Content> getContentHistory() {
        List<Content> content = new ArrayList<>();
        try {
            // Entries are rebuilt without their visit. If the stored data throws partway, the
            // error is logged and the entries parsed so far are returned.
            JSONArray json = Settings.getArray(CONTENT_HISTORY);
            if (json != null) {
                for(int i = 0; i < json.length(); i++) {
                    content.add(new Content(context, json.optJSONObject(i), null, false));
                }
            }
        } catch (Throwable t) {
            Log.e(ContentManager.class, Log.getStackTraceString(t));
        }
        return content;
    }

    private void setContentHistory(List<Content> content) {
        JSONArray json = new JSONArray();
        for(Content c : content) {
            json.put(c.toJSON());
        }
        Settings.putArray(CONTENT_HISTORY, json);
    }

    // WebViewClient

    private static class URLCommand {
        private static final String COMMAND_OPEN_URL = "/openUrl";

        private static void openURL(Context context, String url) {
            final Intent intent = Util.intentForURL(context, Uri.parse(url));
            if (intent != null) {
                context.startActivity(intent);
            }
        }

        static boolean handleURL(Context context, WebView webview, String url) {
            boolean handled = false;
            Uri uri = Uri.parse(url);
            // Any swirl-scheme URL is consumed and never navigated, even with an unknown path;
            // /openUrl opens its url query parameter through a system intent.
            if(uri.getScheme() != null && uri.getScheme().equals("swirl")) {
                switch(uri.getPath()) {
                    case COMMAND_OPEN_URL:
                        openURL(context, uri.getQueryParameter("url"));
                        break;
                }
                handled = true;
            }
            return handled;
        }
    }

    private class ContentWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures end the load, with status -1 or the HTTP code (such as
            // 404); failed subresources are ignored.
            if (request.isForMainFrame()) finishLoading(-1);
        }

        @Override
        public void onReceivedHttpError(WebView webview, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) finishLoading(errorResponse.getStatusCode());
        }

        @Override
        public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
            // Any SSL error finishes the load, using the primary error code as the status.
            finishLoading(error.getPrimaryError());
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            // Each page start raises the count and each finish lowers it, so the load completes
            // with status 0 only when every started page has finished.
            loadCount++;
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            loadCount--;
            if (loadCount == 0) {
                finishLoading(0);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            boolean handled = URLCommand.handleURL(context, webview, url);
            if (!handled) {
               loadCount--;
            }
            return handled;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            boolean handled = URLCommand.handleURL(context, webview, request.getUrl().toString());
            if (!handled) {
               loadCount--;
            }
            return handled;
        }

    }

}
