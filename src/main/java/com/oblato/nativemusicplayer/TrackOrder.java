package com.oblato.nativemusicplayer;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.ShuffleOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The shuffled play order of the current playlist: a random permutation of its track indices,
 * which the player walks when shuffle is on.
 */
final class TrackOrder {
    /**
     * PluginAPI and the player's ShuffleOrder read this one shared order.
     */
    static final TrackOrder INSTANCE = new TrackOrder();

    /** Tracks in play order, and each track's place in that order. */
    private static final class Permutation {
        final int[] tracks;
        final int[] places;

        /**
         * tracks must hold each index 0..n-1 once; for example, tracks {2, 0, 1} gives places {1,
         * 2, 0}.
         */
        Permutation(int[] tracks) {
            this.tracks = tracks;
            this.places = new int[tracks.length];
            for (int place = 0; place < tracks.length; place++)
                places[tracks[place]] = place;
        }

        int trackAt(int place) {
            // INDEX_UNSET outside the order is how the player sees that there is no next or
            // previous track.
            return place >= 0 && place < tracks.length ? tracks[place] : C.INDEX_UNSET;
        }
    }

    private static final Permutation EMPTY = new Permutation(new int[0]);

    private final Random random = new Random();
    // The player reads the order on its own thread, so it is replaced whole, never edited.
    private volatile Permutation order = EMPTY;

    /** Makes a new random order of the given number of tracks. */
    void setLength(int length) {
        order = shuffle(length, C.INDEX_UNSET);
    }

    /** Makes a new random order of the same tracks that starts with the given one. */
    void setFirstIndex(int index) {
        // An index outside 0..length-1 gives a plain reshuffle with no fixed first track.
        order = shuffle(order.tracks.length, index);
    }

    int getFirstIndex() {
        return order.trackAt(0);
    }

    /**
     * The view of this order for a new player: every call reads the order that is current then.
     * The player starts with no tracks, so the order starts empty.
     */
    ShuffleOrder shuffleOrder() {
        // Any order left from an earlier player is dropped here.
        order = EMPTY;
        return new PlayerOrder();
    }

    private Permutation shuffle(int length, int first) {
        var rest = new ArrayList<Integer>();
        for (int track = 0; track < length; track++)
            if (track != first) rest.add(track);
        Collections.shuffle(rest, random);
        // For example, with length 4 and first 2, the rest {0, 1, 3} might shuffle to {3, 0, 1},
        // giving {2, 3, 0, 1}.
        if (first >= 0 && first < length) rest.add(0, first);
        return new Permutation(rest.stream().mapToInt(Integer::intValue).toArray());
    }

    private final class PlayerOrder implements ShuffleOrder {
        @Override
        public int getLength() {
            return order.tracks.length;
        }

        @Override
        public int getNextIndex(int index) {
            // Read once so both lookups use the same permutation even if setLength replaces it
            // meanwhile; index must be below its length.
            var current = order;
            return current.trackAt(current.places[index] + 1);
        }

        @Override
        public int getPreviousIndex(int index) {
            var current = order;
            return current.trackAt(current.places[index] - 1);
        }

        @Override
        public int getLastIndex() {
            var current = order;
            return current.trackAt(current.tracks.length - 1);
        }

        @Override
        public int getFirstIndex() {
            return TrackOrder.this.getFirstIndex();
        }

        // The player's edits to its playlist come with a new TrackOrder length, so every clone
        // keeps reading TrackOrder.
        @Override
        public ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount) {
            return this;
        }

        @Override
        public ShuffleOrder cloneAndRemove(int indexFrom, int indexToExclusive) {
            return this;
        }

        @Override
        public ShuffleOrder cloneAndClear() {
            return this;
        }
    }
}
