/*
 * Opens a store link held in a string resource, building the URL form expected by whichever store
 * IntentHelper reports, and passes a web URL as fallback.
 */
package com.evriren.bestapp;

import android.content.Context;
import android.widget.Toast;

public class Market39182 {
    public Market39182() {
        //this constructor intentionally left empty
    }
	
	public void runIntent(Context context) {
		final String param = context.getApplicationContext().getResources().getString(R.string.Market39182_sublink);
        if (IntentHelper.isAmazonStore()) {
			String appId = IntentHelper.extractAppId(param);
			// An empty app id cannot form a link, so a toast is shown instead.
			if (appId.length() > 0) {
				IntentHelper.openMarketUrl(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentHelper.isAlternativeStore()) {
			String marketUrl = IntentHelper.getAlternativeStoreUrl(context, param);
			// A null or empty alternative URL does nothing, without any message.
			if (marketUrl != null && !marketUrl.equals("")) {
				IntentHelper.openMarketUrl(context, marketUrl, marketUrl);
			}
		} else {
            String fallbackLink;
            String sublink = param;
            if (param.startsWith("details?")) {
                fallbackLink = "http://play.google.com/store/apps/" + sublink;
            } else if (param.startsWith("developer?")) {
                fallbackLink = "http://play.google.com/store/apps/" + sublink;
            } else if (param.startsWith("dev?")) {
                fallbackLink = "https://play.google.com/store/apps/" + sublink;
            } else {
                fallbackLink = "http://play.google.com/store/" + sublink;
            }
            IntentHelper.openMarketUrl(context, "market://" + sublink, fallbackLink);
		}
	}
}
