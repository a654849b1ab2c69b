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
		// item is the one this listener was made for, whatever is playing by the time the result
		// comes.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only these two error types keep the stream's uri; all other error types are ignored.
		switch (errorType) {
			case StreamMetadataTask.ERROR_NOT_STATUS_LINE:
			case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
				// Replaces any earlier value: only the last such uri is kept.
				outer.lastBadStatusUri = url;
				break;
			default:
				break;
		}		
	}
	
}
