/*
 * A Resources shadow that serves getStringArray from a static map keyed by resource id, and falls
 * back to the real resources for any id not in the map. The map is static, so entries persist
 * across tests until they are cleared.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow: a screen's (and its manager's) track arrays as a build with other entries, such
 * as a playlist entry, has them; the shipped ones hold assets only. Arrays not put here stay as
 * shipped. Tests that use it clear it first.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {
    static final Map<Integer, String[]> arrays = new HashMap<>();
    @RealObject
    Resources real;

    /** Gives the four arrays (files, titles, descriptions, types) whose ids are given these entries. */
    static void put(int[] ids, String[]... entries) {
        // Pairs ids[i] with entries[i]. entries needs at least as many arrays as ids has elements,
        // or this throws. A repeated id keeps the array put last.
        for (int i = 0; i < ids.length; i++) {
            arrays.put(ids[i], entries[i]);
        }
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = arrays.get(id);
        // The @Direct reflector calls the real Resources method and bypasses this shadow, so the
        // fallback cannot recurse into this method.
        return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
