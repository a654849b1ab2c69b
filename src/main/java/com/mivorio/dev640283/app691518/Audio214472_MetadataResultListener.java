package com.mivorio.dev640283.app691518;

import com.mivorio.dev640283.app691518.StreamMetadataTask.ResultListener;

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
	public final void onError(String status, int errorType) {
		switch (errorType) {
			// Only these two error types record the status text; every other error type is
			// dropped.
			case -3:
			case -1:
				owner.lastBadHtml = status;
				break;
		}
	}
}
