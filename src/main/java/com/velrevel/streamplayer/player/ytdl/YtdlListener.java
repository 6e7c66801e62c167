package com.velrevel.streamplayer.player.ytdl;

import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;

public interface YtdlListener {
	void onExtractStarted();
	/**
	 * reason is ListItem.MODE_331 for an unsupported site, else ListItem.MODE_330.
	 */
	void onExtractFailed(int reason);
	void onMediaInfo(YtdlMediaInfo result);
	void onExtractResult(String json);
}
