// Stand-in for the PBX core: the settings of a conference room that a channel enters.
package de.starface.ch.routing.agi.api;

import lombok.Getter;

@Getter
public class ConferenceConfig {

    private boolean announceUserCount;

    private boolean announceOnlyUser;

    private boolean musicOnHoldWhenEmpty;

    public static class Builder {

        private final ConferenceConfig config = new ConferenceConfig();

        public Builder setAnnounceUserCount(boolean announceUserCount) {
            config.announceUserCount = announceUserCount;
            return this;
        }

        public Builder setAnnounceOnlyUser(boolean announceOnlyUser) {
            config.announceOnlyUser = announceOnlyUser;
            return this;
        }

        public Builder setMusicOnHoldWhenEmpty(boolean musicOnHoldWhenEmpty) {
            config.musicOnHoldWhenEmpty = musicOnHoldWhenEmpty;
            return this;
        }

        public ConferenceConfig build() {
            return config;
        }
    }
}
