package com.mivorio.dev640283.app691518;

import android.content.res.Resources;

/** The app's resources with test track arrays: id 1 is files, 2 titles, 3 descriptions, 4 types. */
class TrackArrays extends Resources {
    private final String[][] arrays;

    TrackArrays(Resources app, String[]... arrays) {
        super(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration());
        this.arrays = arrays;
    }

    @Override
    public String[] getStringArray(int id) {
        // Ids start at 1: id 1 is arrays[0]. An id below 1 or above the number of arrays throws
        // ArrayIndexOutOfBoundsException.
        return arrays[id - 1];
    }
}
