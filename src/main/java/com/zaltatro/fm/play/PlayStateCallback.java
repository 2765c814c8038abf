package com.zaltatro.fm.play;

/**
 * Told each play state the player reports to PlayIconController: 0 buffering, 1 buffering end,
 * 2 play, 3 pause, 4 completion, 5 error.
 */
public interface PlayStateCallback {
	/**
	 * Receives one of the codes 0 to 5 listed in the interface comment.
	 */
	void onPlayStateChanged(int state);
}
