package com.valrofen.android.events;

/**
 * Asks the home screen to play a YouTube video by its id.
 */
public class StartVideoEvent {
    private final String videoId;

    public StartVideoEvent(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
