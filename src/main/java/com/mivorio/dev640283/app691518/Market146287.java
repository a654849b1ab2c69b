/*
 * Opens the store page named by the Market146287_sublink string resource through
 * MarketLinks.openLink. It chooses between an Amazon link built from the extracted ASIN, a custom
 * store link, and a Google Play market link with a web fallback.
 */
package com.mivorio.dev640283.app691518;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market146287 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		String link = res.getString(R.string.Market146287_sublink);
		
		if (MarketLinks.isAmazon()) {
			String asin = MarketLinks.extractAsin(link);
			// An empty ASIN means none could be extracted, so a toast is shown instead of opening
			// a link.
			if (asin.length() > 0){
				String appUrl = "amzn://apps/" + asin;
				String webUri = "http://www.amazon.com/gp/mas/dl/" + asin;
				MarketLinks.openLink(context, appUrl, webUri);
			} else {
			    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.useCustomStore()) {
			String storeLink = MarketLinks.getCustomStoreLink(context, link);
			// When the custom store gives no link, nothing is opened and no message is shown.
			if (storeLink != null && !storeLink.equals("")) {
				MarketLinks.openLink(context, storeLink, storeLink);
			}
		} else {
			String appUrl = "market://" + link;
			String webUri;
			if (link.startsWith("details?") || link.startsWith("developer?"))
				webUri = "http://play.google.com/store/apps/" + link;
			else if (link.startsWith("dev?"))
				webUri = "https://play.google.com/store/apps/" + link;
			else
				webUri = "http://play.google.com/store/" + link;
			MarketLinks.openLink(context, appUrl, webUri);
		}
	}
}
