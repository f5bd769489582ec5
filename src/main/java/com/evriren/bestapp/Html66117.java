/*
 * Hosts a WebView that shows bundled HTML pages and routes links that are not plain web pages to
 * other apps. onCreate configures the WebView and picks the first page from an intent extra, the
 * saved state or a string resource. HtmlWebViewClient sends each navigation through handleUrl,
 * which hands special schemes to intents and records lastUrl so that a later about:blank redirect
 * can resume from it. HtmlChromeClient parks geolocation prompts in geoCallback and geoOrigin,
 * which onRequestPermissionsResult answers for request code 1. Page start and finish events toggle
 * pageLoading and the refresh item's action view.
 */
package com.evriren.bestapp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html66117 extends AndromoActivity {
    private int pendingState = -1;
    /**
     * When true, handleUrl skips the in-app sms handling and opens every non-internal URL in an
     * external browser; when false, such links load inside the WebView.
     */
    private boolean openExternally = false;
    WebView webView;
    /**
     * -1 marks the value as unset, so onCreate fills it from AppInfo.getAppNameId.
     */
    int themeColor = -1;
    /**
     * Stays null until the options menu is created, so startRefreshAnimation and onPageFinished
     * both check it before use.
     */
    MenuItem refreshItem;
    
    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Html66117_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
	protected boolean isParentReachable() {
    	return navigationHelper.isReachable(Html66117.this, "material");
	}
    
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Both location permissions are always requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
    	android.Manifest.permission.ACCESS_FINE_LOCATION,
    	android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the loading animation.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin hold one pending WebView location prompt until the permission
     * result or the rationale dialog answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        setToolbarTitle(R.string.Html66117_activity_title);

        // The sync manager has to be created before the getInstance() calls in onResume, onPause
        // and onPageFinished, which fail otherwise.
        CookieSyncManager.createInstance(this);
        
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		// Geolocation is switched on only when the flag is set; otherwise HtmlChromeClient denies
		// every prompt.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are API 21 features, so they are
		// set only on those devices.
		if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            //this can be set to WebSettings.MIXED_CONTENT_ALWAYS_ALLOW if necessary
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// All four zoom and viewport settings follow zoomEnabled; the on-screen zoom buttons stay
		// hidden, leaving only pinch zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is passed to whichever app views its URL and MIME type; if none resolves, the
		// URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra holds a path relative to the bundled asset folder, or is absent.
            url = intent.getStringExtra("com.evriren.bestapp.NAVIGATION_PAGE");
        }
		// With no extra, a recreated activity restores its saved WebView history, while a fresh
		// start loads the URL from a string resource.
		if (url == null || url.equals("")) {
			if (savedInstanceState != null) webView.restoreState(savedInstanceState);
			else webView.loadUrl(getString(R.string.Html66117_webview_content));
		} else {
			url = "file:///android_asset/Html66117" + url;
            webView.loadUrl(url);
		}
        
        // onDelayedAdLoad repeats this same call into the same layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can appear after onPageStarted has already run, so the loading animation is
        // started here if a load is still in progress.
        if (pageLoading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Invoke a method of the WebView, such as onPause() or onResume(), by reflection
     * @param       then name of the method to invoke
     */
    private void invokeWebViewMethod(String then) {
        // The method is looked up by name with no parameters; a missing method or a failing call
        // is ignored silently, so callers get no signal.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(then);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and cookie syncing restarted together; onPause stops both.
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    	case R.id.refresh:
            if (webView != null) {
                // The item counts as handled even when no WebView exists.
                webView.reload();
            }
    		return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
   @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Access is granted only when the result array is non-empty and every entry is granted:
        // fine granted with coarse denied gives false, and an empty array, as from a cancelled
        // request, also gives false.
        boolean granted = false;
        switch (requestCode) {
        case 1:
            if (geoCallback != null && geoOrigin != null) {
                if (grantResults.length > 0) {
                    granted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }
                // The last argument is false, so the answer is not remembered and the page is
                // asked about again next time.
                geoCallback.invoke(geoOrigin, granted, false);
                // Clearing both fields keeps a later result from answering the same prompt twice.
                geoCallback = null;
                geoOrigin = null;
            } else {
            	// Without a pending prompt, a code-1 result goes to the base class like any other
            	// code.
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saved state is what onCreate restores when the activity restarts with no page
		// extra.
		webView.saveState(outState);
	}  

	// =======================================
	// Back key event
	// =======================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		    // Back first walks the WebView history and leaves the activity only once that history
		    // is empty.
		    webView.goBack();
		    // If it wasn't the Back key or there's no web page history, bubble up to the default
		    // system behavior (probably exit the activity)
		    return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
    protected final void startRefreshAnimation() {
        // The expanded action view on the refresh item serves as the loading indicator;
        // onPageFinished collapses it.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /** 
     * WebChromeClient update 
     */
    private final class HtmlChromeClient extends WebChromeClient {
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once; with both permissions held, it
            // is allowed; otherwise the prompt is parked and permission is requested, after a
            // rationale dialog when the system asks for one.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html66117.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html66117.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html66117.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html66117.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK requests both permissions, so the parked callback is
                                        // answered later in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html66117.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the prompt.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html66117.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html66117.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
    	}
    	
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
				long currentQuota, long estimatedSize, long totalUsedQuota, 
				WebStorage.QuotaUpdater quotaUpdater) { 
			// The new quota is twice the estimate, so a 1 MB estimated size gets a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		} 
    }

    /** 
     * WebViewClient update 
     */ 
    private final class HtmlWebViewClient extends WebViewClient {
    	/**
    	 * Store the last visited URL, for use with "about:blank"
    	 */
    	String lastUrl = "";

    	/**
    	 * lastUrl is recorded before the launch so that an about:blank redirect afterwards can
    	 * dispatch the same URI again; any failure shows a toast and returns false.
    	 */
    	private boolean openIntentUri(Uri uri, String logMessage) {
    		lastUrl = uri.toString();
    		try {
    			Intent intent = IntentHelper.createIntent(uri, logMessage);
    			startActivity(intent);
    			return true;
    		} catch (Exception e) {
    		}
    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
    	/**
    	 * An errorMessageId of 0 suppresses the toast on failure; handleUrl ignores this return
    	 * value and reports every such link as handled.
    	 */
    	private boolean launchIntent(String action, Uri uri, int errorMessageId) {
    		lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
    			startActivity(intent);
    			return true;
    		} catch (Exception e) {
    		}
    		if (errorMessageId != 0) Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
    		return false;
    	}

		// Hand special schemes such as market, tel and mailto links over to other apps
		private boolean handleUrl(WebView view, Uri uri) {
            // Returning true stops the WebView from loading the URL, and returning false lets it
            // load; the checks run in a fixed order, so the special schemes are matched before the
            // external-browser and about:blank rules.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriInspector.isAndromoUri(uri)) {
    			if (!IntentHelper.openAndromoUri(Html66117.this, uri)) {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
    			}
    			lastUrl = uri.toString();
    			return true;
    		}
    		if ("tel".equals(scheme)) {
    			// tel links open the dialer with the number filled in; nothing is called directly.
    			launchIntent(Intent.ACTION_DIAL, UriBuilder.prepareUri(UriInspector.getDialUri(uri), 5432), R.string.dialer_not_available);
    			return true;
    		}
    		// In external mode, sms links are not matched here and go on to the external-browser
    		// branch.
    		if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			openIntentUri(UriBuilder.prepareUri(uri, 5432), scheme);
    			return true;
    		}
    		if ("mailto".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
    			return true;
    		}
    		if ("geo".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
    			return true;
    		}
    		if ("market".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		}
    		if ("vnd.youtube".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		}
    		// Internal URIs still load in the WebView; any other link is converted and opened in a
    		// browser, and the link counts as handled even when that fails.
    		if (openExternally) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriInspector.isInternalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = UriBuilder.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UriInspector.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatUrl(UriInspector.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                }
    			return true;
    		}
    		// This one asset URL is always left to the WebView to load.
    		if ("file:///android_asset/webkit/".equals(url)) {
    			return false;
    		}
    		// After a redirect to about:blank, handle or reload the last URL again
    		if ("about:blank".equalsIgnoreCase(url)) {
    			boolean restore = false;
    			Uri lastUri = Uri.parse(lastUrl);
    			if (lastUri != null) {
    				String lastScheme = lastUri.getScheme();
    				// Only schemes that handleUrl itself sends out are dispatched again; this
    				// check stops an about:blank redirect from recursing.
    				if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
    						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
    						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
    					restore = true;
    					uri = lastUri;
    				}
    			}
    			if (restore) {
    				handleUrl(view, uri);
    				return true;
    			}
     			// Any other last URL is reloaded in the WebView, in place of the blank page.
     			view.loadUrl(lastUrl);
     			return true;
    		}
     		// Ordinary URLs are recorded and loaded by the WebView itself.
     		lastUrl = url;
    		return false;
     	}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked, and lastUrl is stored as empty, which the about:blank
            // case can parse.
            if (url != null && !url.equals("")) {
                // This older string overload and the URL overload below both go through handleUrl,
                // so link routing is the same on every API level.
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = "";
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
        
        @Override 
        public void onPageStarted(WebView view, String url, Bitmap favicon) { 
        	// The refresh indicator starts with each page and stops in onPageFinished.
        	pageLoading = true;
        	startRefreshAnimation();
        }        

        @Override
        public void onLoadResource (WebView view, String url) { 
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
        	// Requests are passed on unchanged, so the WebView fetches every resource itself.
        	return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Finishing a page also flushes cookies, so they persist without waiting for a
            // periodic sync.
            pageLoading = false;

            if (Html66117.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html66117.this.refreshItem);
            }
			CookieSyncManager.getInstance().sync();
        }    

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Errors are ignored
        } 
    }
}
