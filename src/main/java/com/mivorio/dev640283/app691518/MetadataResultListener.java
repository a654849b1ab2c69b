package com.mivorio.dev640283.app691518;

/* package */final class MetadataResultListener implements StreamMetadataTask.ResultListener {
	final Audio214471 outer;
	final AudioItem item;

	/* package */MetadataResultListener(Audio214471 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned HTML; all other error types are ignored.
		switch (errorType) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}		
	}
	
}
