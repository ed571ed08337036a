/*
 * Stand-in for the YouTube Android Player API's intent helper, which no registry here serves.
 * It builds the intent that hands a video to the YouTube app for upload.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
	private YouTubeIntents() {
	}

	public static Intent createUploadIntent(Context context, Uri videoUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.google.android.youtube");
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		return intent;
	}
}
