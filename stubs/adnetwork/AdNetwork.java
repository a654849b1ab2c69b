// Stand-in for the ad network's SDK, which is not rebuilt: it never has an ad.
package adnetwork;

import android.content.Context;
import android.view.View;

public final class AdNetwork {
    private AdNetwork() {
    }

    /** The content ad to show, or null when there is none. */
    public static View getContentAd(Context context) {
        return null;
    }
}
