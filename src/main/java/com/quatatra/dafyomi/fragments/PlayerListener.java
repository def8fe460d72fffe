/*
 * Callbacks through which a player reports playback end, expand and shrink, close requests, audio
 * download and share requests, and shas button taps.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.data.Lesson;

public interface PlayerListener {
	void onCurrentPlaybackEnded();
	void startAudioLessonDownload(String audioLessonUrl, Lesson lesson, int position);
	void onAudioPlayerExpended();
	void onAudioPlayerShrank();
	void onShasButtonClicked();
	void playerShouldGetClosed();
	void onShareAudioLessonClicked(String audioUrl);
}
