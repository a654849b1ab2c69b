package com.mivorio.dev640283.app691518;

import com.mivorio.dev640283.app691518.StreamMetadataTask.ResultListener;

/**
 * Hands the result of a stream status lookup for one item to the owning screen.
 */
final class Audio214472_MetadataResultListener implements ResultListener {
	final Audio214472 owner;
	final AudioItem item;

	Audio214472_MetadataResultListener(Audio214472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorType) {
		switch (errorType) {
			// Only these two error types record the stream's uri; every other error type is
			// dropped.
			case StreamMetadataTask.ERROR_NOT_STATUS_LINE:
			case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
				owner.lastBadStatusUri = url;
				break;
		}
	}
}
