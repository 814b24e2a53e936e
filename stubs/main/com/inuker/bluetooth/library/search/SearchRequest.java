// Stand-in: a small working replacement of BluetoothKit (com.inuker.bluetooth:library), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for BluetoothKit's SearchRequest, written from this project's callers: the steps of a
 * search, run one after another in the order the Builder adds them.
 */
public class SearchRequest {
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_BLE = 2;

    private final List<Step> steps;

    private SearchRequest(List<Step> steps) {
        this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
    }

    public List<Step> getSteps() {
        return steps;
    }

    /** One step: a classic discovery or an LE scan lasting duration milliseconds. */
    public static class Step {
        public final int type;
        public final int duration;

        Step(int type, int duration) {
            this.type = type;
            this.duration = duration;
        }
    }

    public static class Builder {
        private final List<Step> steps = new ArrayList<>();

        /** Adds times LE scans of duration ms each. */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                steps.add(new Step(TYPE_BLE, duration));
            }
            return this;
        }

        /** Adds one LE scan of duration ms. */
        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        /** Adds one classic discovery of at most duration ms. */
        public Builder searchBluetoothClassicDevice(int duration) {
            steps.add(new Step(TYPE_CLASSIC, duration));
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(steps);
        }
    }
}
