package com.velrevel.streamplayer.player.ytdl;

import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;

public interface YtdlListener {
	void onExtractStarted();
	/**
	 * percent is a progress percentage, expected to run from 0 to 100.
	 */
	void onProgress(int percent);
	void onMediaInfo(YtdlMediaInfo result);
	void onError(String err);
}
