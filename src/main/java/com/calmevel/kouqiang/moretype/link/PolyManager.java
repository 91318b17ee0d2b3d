package com.calmevel.kouqiang.moretype.link;

import android.support.annotation.NonNull;

/**
 * Picks the registration key of an item, so one model class can show as several view types.
 */
public interface PolyManager {

    /**
     * @return the item's marker class (e.g. its typeClass), else the item's own class
     */
    Class onPolyLinkClass(@NonNull Object item);
}
