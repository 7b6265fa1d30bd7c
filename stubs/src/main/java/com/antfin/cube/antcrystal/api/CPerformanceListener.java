// Plain stand-in of the Cube card engine (a renderer that can't be had here): receives the engine's performance records of a card.
package com.antfin.cube.antcrystal.api;

import java.util.Map;

public interface CPerformanceListener {
    void commit(CPerformanceType type, String cardUid, Map<String, String> values);
}
