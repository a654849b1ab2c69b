package com.mivorio.dev640283.app691518;

import android.os.AsyncTask;

/**
 * A track info lookup, held by a screen while its progress dialog shows so the dialog can cancel
 * it. Each task reports to its listener in onPostExecute, on the UI thread; a cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
