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

public class Html66073 extends AndromoActivity
{
	private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota;
            // currentQuota and totalUsedQuota are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Geolocation is denied for every origin unless geolocationEnabled is set, matching
			// the setGeolocationEnabled call in onCreate.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66073.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html66073.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// grant access if the required location permission is already available
					callback.invoke(origin, true, false);
				} else {
					// request the required android location permission
					pendingGeoCallback = callback;
					// Only one pending request is held; a later prompt before the result arrives
					// replaces the stored callback and origin.
					pendingGeoOrigin = origin;
                    
                    // The rationale dialog is shown if either permission needs one; otherwise both
                    // are requested at once. Request code 1 must match the case handled in
                    // onRequestPermissionsResult.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html66073.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html66073.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // request the location permission directly
                        ActivityCompat.requestPermissions(Html66073.this, locationPermissions, 1);
                    } else {
                        // show a prompt explaining the location permission request
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Positive hands off to the system request, whose answer arrives
                                // in onRequestPermissionsResult; negative denies the pending
                                // origin right away.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html66073.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button also denies, so the page's
                        // geolocation request always receives an answer.
                        final android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html66073.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
				}
			} else {
				// don't allow geolocation access if not enabled for this webview
	            callback.invoke(origin, false, false);
			}
        }
    }
	
	private final class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as empty, which the about:blank replay can parse, and
			// swallowed; returning true stops the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = ""; // record the most recent URL
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlLoading(view, uri);
			}
		}

		/**
		 * On API 24 and above this overload is called instead, and it routes through the same
		 * handler.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}
	    
	    /**
	     * Returns true when the URL was handled here and the WebView must not load it, false to
	     * let the WebView load it. Order matters: app URIs first, then tel, sms (only outside
	     * externalLinksMode), mailto, geo, market and vnd.youtube in every mode, then the
	     * external-links branch, then WebView defaults.
	     */
	    private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // check if the URL should be opened by the app itself
            if (UriInspector.isAndromoUri(uri)) {
                // try to open this URL now, showing an error if it's not allowed
                if (!IntentHelper.openAndromoUri(Html66073.this, uri)) {
                    // show the target URL instead of the underlying 'html' source URL
                    String targetUrl = UriInspector.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, targetUrl), Toast.LENGTH_SHORT).show();
                }

                // ensure the lastUrl gets set to this URL if it is later referenced through a back press
                lastUrl = uri.toString(); 
                return true;
            }
                
	    	// Dialing is checked before externalLinksMode, so tel links always open the dialer.
	    	if("tel".equals(scheme)) {
                // show native dialer, returns true to indicate this URL should be opened in native dialer
                launchActionWithFallback(Intent.ACTION_DIAL, UriBuilder.prepareUri(UriInspector.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // if not in externalLinksMode, try opening using a default sms intent
                launchUriIntent(UriBuilder.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // show native email activity, returns true to indicate this URL should be opened in native email client
                launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
	    	} else if ("geo".equals(scheme)) {
                // allow URLs for maps
                launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
	    	} else if ("market".equals(scheme)) {
                // allow URLs for the store
                launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // allow URLs for YouTube
                launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksMode) {
                // handle URL loading using an external application in 'external links mode'
                Uri unwrappedUri = null;
                String unwrappedUrl = null;
                // Any exception in this branch shows a toast and returns true, so a URL that
                // failed to open is never loaded inside the WebView.
                try {
                    if (UriInspector.isInternalUri(uri)) {
                        // keep these URLs inside the WebView
                        lastUrl = url; // record the most recent URL
                        return false;
                    } else {
                        // open the URL in an external native application
                        unwrappedUri = UriBuilder.toExternalUri(uri);
                        // Assigned before the launch attempt so the catch block can still record
                        // the unwrapped target.
                        unwrappedUrl = unwrappedUri.toString(); // ensure the lastUrl gets set to any unwrapped target URL if it is later referenced through a back press
                        try {
                            // A missing browser only shows a toast; the URL is still recorded and
                            // reported as handled.
                            IntentHelper.openInBrowser(view.getContext(), unwrappedUrl);
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = unwrappedUrl; // record the most recent URL
                        return true;
                    }
                } catch (Exception e) {
                    // show a message for failure to open the target or unwrapped URL
                    if (UriInspector.isInternalUri(uri)) {
                        // show the target URL instead of the underlying 'html' source URL
                        String targetUrl = UriInspector.formatUrl(UriInspector.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, targetUrl), Toast.LENGTH_SHORT).show();
                    } else if (unwrappedUri != null) {
                        // show the target URL instead of the underlying 'html' source URL
                        String targetUrl = UriInspector.getDisplayUrl(unwrappedUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, targetUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = unwrappedUrl; // record the most recent URL
                        return true;
                    } else {
                        // show the target URL instead of the underlying 'html' source URL
                        String targetUrl = UriInspector.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, targetUrl), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url; // record the most recent URL
                    return true;
                }
            }
            
	    	// allow the WebView to handle this URL as it sees fit
	    	if ("file:///android_asset/webkit/".equals(url)) {
	    		return false;
	    	}
	    	// Returning true means about:blank itself is never shown; the last recorded URL is
	    	// replayed instead.
	    	if ("about:blank".equalsIgnoreCase(url)) {
	    		// handle scenario where loadUrl on tel, mailto etc slugs causes an 'about:blank' pattern to load instead of original URL
	    		Uri lastUri = Uri.parse(lastUrl);
	    		if (lastUri != null) {
	    			String lastUrlScheme = lastUri.getScheme();
	    			// For the schemes handled above, the last URL is dispatched again through this
	    			// method so it reopens in its native app rather than in the WebView.
	    			if ("andromo".equals(lastUrlScheme) || 
                        "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || 
                        "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || 
                        "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme) ||
                        "vnd.youtube".equals(lastUrlScheme)) {
                        handleUrlLoading(view, lastUri);
		    		} else {
		    			view.loadUrl(lastUrl);
		    		}
		    	} else {
		    		view.loadUrl(lastUrl);
		    	}
	    		return true;
	    	}
	    	lastUrl = url; // record the most recent URL
	    	return false;
	    }
		
		/**
		 * lastUrl is set before the launch, so even a failed attempt is what the about:blank
		 * replay uses. A failMessage of 0 suppresses the toast, and the duration 0 equals
		 * Toast.LENGTH_SHORT. Callers ignore the result and report the URL as handled either way.
		 */
		private boolean launchActionWithFallback(String action, final Uri uri, final int failMessage) {
			lastUrl = uri.toString(); // record the most recent URL
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
                if (failMessage != 0)
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

        /**
         * Same contract as launchActionWithFallback, but the intent comes from IntentHelper so the
         * sms/smsto scheme can shape it.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString(); // record the most recent URL
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
		
		/**
		 * Last URL loaded or handed off, read by the about:blank replay in handleUrlLoading.
		 */
		private String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Kept so onCreateOptionsMenu can start the animation if the menu is built after
			// loading began.
			pageLoading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    		// Cookies are flushed after every finished page.
    		CookieSyncManager.getInstance().sync();
		}
	}
	
	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66073_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        // disable window color customisations for this activity
        return false;
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return permissionHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	};
	
    @Override
    public void onBackPressed() {
        // call the super method for correct processing
        super.onBackPressed();
    }
	
	/**
	 * Fine and coarse location are requested together, and both must be granted before an origin
	 * is allowed.
	 */
	private static String[] locationPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private static AndromoActivity.ParentChecker permissionHelper = new AndromoActivity.ParentChecker();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as not yet resolved.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameId(this);
        }

        setToolbarTitle(R.string.Html66073_activity_title);
		
		// create WebView component
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled)	webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState exists only from API 8.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        
        // zoomEnabled drives pinch zoom, overview mode and wide viewport together; the on-screen
        // zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // don't show zoom controls, only pinch zoom if enabled
        webView.getSettings().setSupportZoom(zoomEnabled); // enable pinch zoom if configured
        
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download goes to whatever app handles its MIME type, falling back to the browser if
		// none is found.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html66073.this.startActivity(intent);
				} catch (ActivityNotFoundException anf) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String passedURL = "";
		Intent intent = getIntent();
		if (intent != null) {
			passedURL = intent.getStringExtra("com.evriren.bestapp.NAVIGATION_PAGE");
		}
		// A navigation extra takes priority over saved WebView state.
		if ((passedURL != null) && (!passedURL.equals(""))) {
			// system URL or URL provided via intent - load it directly
			String url = "file:///android_asset/Html66073" + passedURL;
			webView.loadUrl(url);
		} else {
	        if(savedInstanceState != null) {
	            webView.restoreState(savedInstanceState);
	        } else {
	        	webView.loadUrl(getString(R.string.Html66073_webview_content));
	        }
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu with all the toolbar items
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// attempt to find the menu item
        refreshMenuItem = menu.findItem(R.id.refresh);
		// start refreshing the animation if required
    	if (pageLoading) startRefreshAnimation();
		// process all other menu options now...
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // go back in the web view's history if possible
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.refresh:
        	if (webView != null) webView.reload();
			return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// pause the WebView
    	invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    }
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch(requestCode) {
			case 1: {
				// Results with code 1 are consumed only while a geolocation callback is pending;
				// otherwise they fall through to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// process all location permission attempts together
					boolean granted = (grantResults.length > 0);
					for (final int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Cleared so a later unsolicited result with code 1 reaches the superclass.
					pendingGeoCallback = null;
        			pendingGeoOrigin = null;
					return;
				}
			}
			// fall through to default behaviour for unhandled/unsolicited request
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // resume WebView from pause
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    }
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    protected void setContentView() {
       // set the content view for this activity...
       setContentView(R.layout.webview_main);
    }
    
	// invokes a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String name) {
		// webView is null until onCreate assigns it, so calls made before then do nothing.
		if (webView != null) try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException e) { // do nothing...
		} catch (IllegalAccessException e) { // do nothing...
		} catch (InvocationTargetException e) { // do nothing...
		}
	}
	
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}
	
    WebView webView;
	MenuItem refreshMenuItem;

    int themeId = -1;
    private int unusedIndex = -1;
    private boolean externalLinksMode = false;
    
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
}
