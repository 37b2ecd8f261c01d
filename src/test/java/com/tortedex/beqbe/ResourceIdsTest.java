/*
 * Checks by reflection that each field of DrawableIds, LayoutIds and StringIds holds an id that,
 * in the app's resource table, has an entry name equal to the field's name and a type that matches
 * its holder.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;

/** The numbers kept in app/res/*Ids.java name the resources of the same name in the built table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyKeptNumberNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // kinds[k] pairs with holders[k], so both arrays must stay in the same order.
        String[][] kinds = {{"drawable"}, {"layout"}, {"string"}};
        Class<?>[] holders = {DrawableIds.class, LayoutIds.class, StringIds.class};
        for (int k = 0; k < holders.length; k++) {
            for (Field f : holders[k].getDeclaredFields()) {
                // getInt(null) reads a static field. A field that is not an int, or an id absent
                // from the table, fails the test with an exception rather than an assertion.
                int id = f.getInt(null);
                assertEquals(f.getName(), res.getResourceEntryName(id));
                assertEquals(kinds[k][0], res.getResourceTypeName(id));
            }
        }
    }
}
