/*
 * Shows bundled or remote HTML in a WebView inside a toolbar activity and decides where each
 * followed link goes. onCreate configures the WebView (JavaScript, storage, zoom, cookies,
 * downloads), then picks the first page from an intent extra, the saved state or a string
 * resource, in that order. ChromeClient answers location prompts; when a runtime permission is
 * needed it parks the WebView callback and origin in two fields until onRequestPermissionsResult
 * answers them. NavigationClient drives the loading indicator on the refresh menu item and sends
 * special-scheme links to other apps, recording lastUrl so an about:blank load can return to it.
 * The pause and resume hooks pause the WebView and cookie syncing together.
 */
package com.evriren.bestapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.view.MenuInflater;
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

public class Html66074 extends AndromoActivity {
    private int lastState = -1;
    /**
     * When true, sms links and any link not matched by an earlier scheme check are converted and
     * opened outside the app, unless UriInspector reports them internal.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * load that began before the menu existed still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every prompt in ChromeClient;
     * while false, each site request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings at once in onCreate, so pinch zoom and wide-viewport
     * fitting are switched on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation answer between a permission request and its result;
     * onRequestPermissionsResult answers only if both this and pendingGeoOrigin are non-null, then
     * clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Requested together under request code 1; the prompt is granted only if every entry comes
     * back granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    WebView webView;
    
    /**
     * -1 marks "not looked up yet", so the app name id is fetched only on the first onCreate of
     * this instance.
     */
    int cachedIndex = -1;
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (cachedIndex == -1) {
            cachedIndex = AppInfo.getAppNameId(this);
        }

        setToolbarTitle(R.string.Html66074_activity_title);

        // The sync manager must exist before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(Html66074.this);

        
        // Chrome client handles geolocation prompts and database quota
    	webView = (WebView) findViewById(R.id.webView1);
    	webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        // Navigation client handles hyperlinks
        webView.setWebViewClient(new NavigationClient());

        // Enable the javasccript settings
        webView.getSettings().setJavaScriptEnabled(true); 
        // Lets page scripts open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        webView.getSettings().setLightTouchEnabled(true);
        
        // Enable HTML5 local storage
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases folder from the package name, for example
        // /data/data/<package>/databases/.
        String dbpath = "/data/data/" + getPackageName() + "/databases/";
        //noinspection deprecation
        webView.getSettings().setDatabasePath(dbpath);
        webView.getSettings().setDomStorageEnabled(true);

        // Enable non-secure content on secure origins
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // These two settings exist only on API 21 and later, hence the version check; older
            // versions keep their defaults.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // setPluginState does not exist on the oldest versions, so it is applied only above
            // ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an external app, or open them as a URL if none can view them
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Asks the system for an app that can view this URL with the given MIME type, so
                // the download is handed off instead of saved here.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    // Reached only when no app matches the URL and type; the same URL is then
                    // opened in a browser.
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }

        });

        // Load the page named in the intent, the saved state or the default content
	        String filename = "";
    	// The extra names a page inside the Html66074 asset folder; a missing extra leaves
    	// filename null.
    	Intent incommingIntent = getIntent();
    	if (incommingIntent != null) {
    		filename = incommingIntent.getStringExtra("com.evriren.bestapp.NAVIGATION_PAGE");
    	}
    	
    	if ((filename != null) && (!filename.equals("")) && staysInAssetFolder("file:///android_asset/Html66074" + filename)) {
    		webView.loadUrl("file:///android_asset/Html66074" + filename);
    		
    	} else {
	        // Restoring only when no page was named means an explicit navigation extra wins over
	        // the saved history.
	        if (savedInstanceState != null) {
	            // Restore the state of the controller
	        	webView.restoreState(savedInstanceState);
	        }
    		else {
    			// The default page is whatever URL the string resource holds, local or remote.
    			String initialUrl = getString(R.string.Html66074_webview_content);
    			webView.loadUrl(initialUrl);
    		}
    	}

        // Load the ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Checks that an asset URL has no parent directory segments
    private static boolean staysInAssetFolder(String url) {
        // Uri.parse splits off scheme and authority, so only the path is checked; a URL with no
        // path yields null and is rejected.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // Backslashes are turned into slashes first, so "a\..\b" splits into "a", "..", "b" and is
        // caught like "a/../b".
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
	
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }	

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);		
	}
	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66074_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading indicator can expand and collapse this item later.
        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have fired before the menu existed, when showLoadingIndicator found no
        // item; this replays it.
        if (pageLoading) {
        	showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.refresh:
	        	// Reload reruns onPageStarted and onPageFinished, so the indicator follows the
	        	// refresh.
	        	if (webView != null) {
	        		webView.reload();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		// Does nothing before the WebView is set; a lookup or invoke failure is dropped, so
		// callers never see an exception.
		if(webView != null) {
			try {
				// getMethod finds only public methods with no parameters, matched by exact name.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException unused) {
			} catch (IllegalAccessException unused) {
			} catch (InvocationTargetException unused) {
			}
		}
	}

    @Override
    protected void onPause() {
        super.onPause();

		// Pauses the WebView's own processing alongside the activity.
		invokeWebViewMethod("onPause");

        // Stops background cookie syncing while the screen is not shown; onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Mirrors onPause so the WebView and cookie sync restart together.
		invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first walks the WebView history; only when there is no earlier page does the
    	// activity handle the key.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	} 
    	
    	return super.onKeyDown(keyCode, event);
    } 
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Pairs with restoreState in onCreate, so rotation keeps the page and history when no page
    	// extra is given.
    	super.onSaveInstanceState(outState);
    	// Save the state of the controller to prevent resetting on orientation changes
    	webView.saveState(outState);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected final void showLoadingIndicator() {
        // Safe to call before the menu exists; the item is found in onCreateOptionsMenu and shown
        // again there if a load is running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    //                            WEB CHROME CLIENT                              //
    ///////////////////////////////////////////////////////////////////////////////
    private final class ChromeClient extends WebChromeClient {
    	
    	/**
    	 * Three outcomes: deny at once, grant at once when both location permissions are held, or
    	 * park the callback and ask the user, answering later from the dialog or
    	 * onRequestPermissionsResult.
    	 */
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

    		// Deny right away if geolocation is not enabled
            if (!geolocationEnabled) {
                // The third argument false means the WebView does not remember this answer, so the
                // next request from the origin prompts again.
                callback.invoke(origin, false, false);
                return;
            }

    		// Grant if we already have the permissions, otherwise ask for them
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66074.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Html66074.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            	// Both fine and coarse must already be granted; holding only one falls through to
            	// a request.
            	callback.invoke(origin, true, false);
                return;
            }

            // Save info for later in case the user gives permission
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // Show an explanation with cancel and OK buttons first if the system suggests one,
            // otherwise ask for the permissions directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html66074.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html66074.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            	// Create alert button handlers
            	String promptMessage = getString(R.string.location_permission_request);
            	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
		            	    // Request code 1 is the value onRequestPermissionsResult matches
		            	    // before answering the parked callback.
		            	    ActivityCompat.requestPermissions(Html66074.this, locationPermissions, 1);
							break;
						case Dialog.BUTTON_NEGATIVE:
		                    // Declining the explanation denies the site without requesting the
		                    // permissions.
		                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
							
						default:
							break;
						}
					}
					
            	};
        	
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                    // Dismissing the dialog without a button counts as a denial, so the
	                    // WebView is never left waiting.
	                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
            	};

            	// Create the AlertDialog
            	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html66074.this);
            	builder
                .setMessage(promptMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

            } else {
        	    // No explanation suggested, so the system dialog is shown directly; the answer
        	    // arrives in onRequestPermissionsResult.
        	    ActivityCompat.requestPermissions(Html66074.this, locationPermissions, 1);
            }

            
    	}

    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, so a 5 MB estimate yields a 10 MB quota, leaving room
            // before the next quota request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                           WEB NAVIGATION CLIENT                           //
    ///////////////////////////////////////////////////////////////////////////////
    private final class NavigationClient extends WebViewClient {
    	/**
    	 * Updated by most navigation paths and by launchAction and launchIntentUri; read only by
    	 * the about:blank branch.
    	 */
    	String lastUrl = "";

    	@Override
    	public void onPageFinished(WebView view, String url) {
            // Clearing the flag stops onCreateOptionsMenu from reopening the indicator after a
            // rebuild.
            pageLoading = false;
    		if (Html66074.this.refreshItem != null) {
    			android.support.v4.view.MenuItemCompat.collapseActionView(Html66074.this.refreshItem);
    		}

            // Writes cookies set by the finished page to storage right away rather than on the
            // next timed sync.
            CookieSyncManager.getInstance().sync();
    	}

    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Expands the refresh item as a spinner, or does nothing if the menu has not been
            // built yet.
            showLoadingIndicator();
        }

    	@Override
    	public void onLoadResource(WebView view, String url) {
    	}

    	@Override
    	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        }

    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default, so every request loads normally; this hook only passes it
            // through.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

    		return response;
    	}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or missing URL is swallowed rather than loaded, and is still recorded as
            // the last URL, as empty, which the about:blank case can parse.
            if ((url == null) || url.equals("")) {
                NavigationClient.this.lastUrl = "";
                return true;
            }

            Uri uri = Uri.parse(url);
            // The older string callback and the request callback below both end in
            // handleUrlOverride, so routing rules live in one place.
            return handleUrlOverride(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; the request already carries a parsed Uri, so no
            // empty-string check is needed.
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Branch order matters: app links, then tel, sms, mailto, geo, market and vnd.youtube,
            // then the external option, then special URLs; the first match wins and only the last
            // branch loads as normal.
            String scheme = uri.getScheme();

            String currentUrl = uri.toString();
            // Handle links to the app's own activities
            if (com.evriren.bestapp.UriInspector.isAndromoUri(uri)) {
                // If we were able to start an activity for this link, then return true
                if (com.evriren.bestapp.IntentHelper.openAndromoUri(Html66074.this, uri)) {
                    // True keeps the WebView from loading the link, since an activity has taken
                    // it.
                    NavigationClient.this.lastUrl = uri.toString();
                    return true;
                }
                // Otherwise, tell the user it failed
                else {
                    // A failed app link is still consumed, so the WebView never tries to load it
                    // as a page.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.evriren.bestapp.UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    NavigationClient.this.lastUrl = uri.toString();
                    return true;
                }
            }
            // Handle tel: Uri
            else if ("tel".equals(scheme)) {
                // Create dialer Intent and launch the appropriate activity
                Uri dialUri = com.evriren.bestapp.UriBuilder.prepareUri(com.evriren.bestapp.UriInspector.getDialUri(uri), 5432);
                // Returns true whether or not a dialer was found; launchAction shows the message
                // on failure and records lastUrl.
                launchAction(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }
            // Handle SMS Uri
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = com.evriren.bestapp.UriBuilder.prepareUri(uri, 5432);
                // Only reached when externalHandling is false; otherwise sms links fall through to
                // the external branch.
                launchIntentUri(smsUri, scheme);
                return true;
            }
            // Handle mailto: Uri
            else if ("mailto".equals(scheme)) {
                Uri mailUri = com.evriren.bestapp.UriBuilder.prepareUri(uri, 5418);
                launchAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }
            // Handle geo: Uri
            else if ("geo".equals(scheme)) {
                Uri geoUri = com.evriren.bestapp.UriBuilder.prepareUri(uri, 5418);
                launchAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            // Handle market: Uri
            else if ("market".equals(scheme)) {
                Uri geoUri = com.evriren.bestapp.UriBuilder.prepareUri(uri, 5432);
                launchAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            // Handle vnd.youtube: Uri
            else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = com.evriren.bestapp.UriBuilder.prepareUri(uri, 5383);
                launchAction(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                return true;
            }
            // Check the user option to handle other Uri externally
            else if (externalHandling) {
                // Declared outside the try so the catch can tell how far the conversion got.
                Uri marketUri = null;
                String marketUrl = null;
                try {
                    // Let the WebView load web Uri itself
                    if (com.evriren.bestapp.UriInspector.isInternalUri(uri)) {
                        // Returning false lets the WebView load internal links itself even in
                        // external mode.
                        NavigationClient.this.lastUrl = currentUrl;
                        return false;
                    }

                    // Convert the Uri before handing it over
                    marketUri = com.evriren.bestapp.UriBuilder.toExternalUri(uri);
                    // A null result here throws into the catch, where marketUri is non-null and
                    // its display form is reported.
                    marketUrl = marketUri.toString();
                    // Try to open the converted Uri
                    try {
                        com.evriren.bestapp.IntentHelper.openInBrowser(view.getContext(), marketUrl);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Recorded even if no app opened the link, because the missing-app case is
                    // caught above.
                    NavigationClient.this.lastUrl = marketUrl;
                    // Return true to indicate we handled the Uri
                    return true;
                } catch (Exception ex) {
                    // Each failure path still returns true, so the WebView never loads a link that
                    // failed to open externally.
                    if (com.evriren.bestapp.UriInspector.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.evriren.bestapp.UriInspector.formatUrl(com.evriren.bestapp.UriInspector.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        NavigationClient.this.lastUrl = currentUrl;
                        return true;
                    }
                    // Report the converted Uri if the conversion succeeded
                    else if (marketUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.evriren.bestapp.UriInspector.getDisplayUrl(marketUri)), Toast.LENGTH_SHORT).show();
                        NavigationClient.this.lastUrl = marketUrl;
                        return true;
                    }
                    // Otherwise, just show the generic message
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.evriren.bestapp.UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        NavigationClient.this.lastUrl = currentUrl;
                        return true;
                    }
                }
            }
            // Leave the bundled webkit asset page to the WebView
            else if ("file:///android_asset/webkit/".equals(currentUrl)) {
                // This exact URL is left to the WebView and does not change lastUrl.
                return false;
            }
            // On about:blank, return to the last URL, handing it over again if it used a special scheme
            else if ("about:blank".equalsIgnoreCase(currentUrl)) {
                // lastUrl starts as "", which parses to a Uri with no scheme, so goingBack stays
                // false and "" is passed to loadUrl.
                Uri lastUri = Uri.parse(NavigationClient.this.lastUrl);
                boolean goingBack = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    // A last URL with one of these schemes is routed again instead of loaded, so
                    // about:blank after a dial or mail link relaunches that link.
                    goingBack = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (goingBack) {
                    // lastUri has a listed scheme, so it cannot equal about:blank and the call
                    // cannot re-enter this branch.
                    handleUrlOverride(view, lastUri);
                }
                else {
                    // lastUrl is not changed here, so repeated about:blank loads keep returning to
                    // the same page.
                    view.loadUrl(NavigationClient.this.lastUrl);
                }

                // Return true to indicate we handled the Uri
                return true;
            }
            // If we are loading a new page then do nothing because the system will handle this
            else {
                // Ordinary links are recorded and left for the WebView to load.
                NavigationClient.this.lastUrl = currentUrl;
                return false;
            }
        }

        private boolean launchAction(String action, Uri uri, int messageString) {

            // Set before the launch so about:blank can retry this link even if no activity was
            // found.
            lastUrl = uri.toString();

            // If we were able to launch an activity, then return true, otherwise, alert the user
            try {
                // Create Intent and launch the appropriate activity
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                // A zero message id means fail silently; any other id is shown as a short toast.
                if (messageString != 0) {
                    Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        private boolean launchIntentUri(Uri uri, String scheme) {

            String currentUrl = uri.toString();

            // Recorded before the launch, as in launchAction, so a failed attempt is still
            // remembered.
            NavigationClient.this.lastUrl = currentUrl;

            // Launch the appropriate activity
            try {
                // IntentHelper builds the intent from the Uri and scheme; any failure here or in
                // startActivity shows the generic no-app toast.
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                // Provide feedback to the user as to why the action didn't work
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity receives the parent class names from this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Quick check of whether the parent activity is reachable.
        return activityHelper.isReachable(this, "material");
    }

    // Called after OS allows or denies the proposed permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a pending geolocation prompt; other request codes, or a result with nothing
        // parked, go to the base activity.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
 
            // Unless all permissions are granted, set to return false (the default)
        	boolean retVal = false;
        	// An empty result array, which the system can return when the request is interrupted,
        	// leaves the answer false; [granted, denied] also gives false.
        	if (grantResults.length > 0) {
        		retVal = true;
        		for (int grantResult : grantResults) {
        			if (grantResult != PackageManager.PERMISSION_GRANTED) {
        				retVal = false;
        				break;
        			}
        		}
        	}
        	// Clearing both fields after answering means a repeated result cannot invoke the same
        	// callback twice.
        	pendingGeoCallback.invoke(pendingGeoOrigin, retVal, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Fills the same layout as onCreate, for ads the base activity loads after a delay.
        super.onDelayedAdLoad();
        // Load the ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
