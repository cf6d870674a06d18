/*
 * Names the kinds of adapted settings intents, each tagged with a numeric level.
 */
package com.velnetec.edu.mate.permission;

public enum AdaptCategory {

    Suspension(1),
    Usage(2),
    FromBoot(3),
    General(1000);

    int level;

    AdaptCategory(int adaptLevel) {
        level = adaptLevel;
    }

    public int getLevel() {
        return level;
    }
}
