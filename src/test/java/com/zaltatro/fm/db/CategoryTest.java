/*
 * Checks Category as a fragment argument and as a set element. A Category put in a Bundle, written
 * to a Parcel and read back keeps its id, title and order and equals the original. Equality and
 * hashing do not depend on the order field.
 */
package com.zaltatro.fm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.zaltatro.fm.db.entity.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    private static Category category(int id, String title, int order) {
        Category c = new Category();
        c.setCategoryId(id);
        c.setTitle(title);
        c.setOrder(order);
        return c;
    }

    /** A location travels to FmLocationChannelFragment as the parcelled fm_location_category argument. */
    @Test
    public void categoryArgumentSurvivesTheParcel() {
        Bundle args = new Bundle();
        args.putParcelable("fm_location_category", category(7, "北京", 1));
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // Writing leaves the Parcel positioned at its end, so it is rewound to 0 before readBundle
        // reads it.
        parcel.setDataPosition(0);
        // Category's class loader is passed so the Bundle can recreate the Category when it is
        // unparcelled.
        Bundle read = parcel.readBundle(Category.class.getClassLoader());
        Category back = read.getParcelable("fm_location_category");
        assertEquals(7, back.getCategoryId());
        assertEquals("北京", back.getTitle());
        assertEquals(1, back.getOrder());
        assertEquals(category(7, "北京", 1), back);
    }

    /** equals compared this id with the other's order; the hash took in the order too. */
    @Test
    public void equalsComparesIds() {
        // The id and order values are swapped between the two, so a check that compared one's id
        // with the other's order would wrongly find them equal.
        assertNotEquals(category(7, "北京", 3), category(3, "国家", 7));
        Set<Category> set = new HashSet<Category>();
        set.add(category(7, "北京", 1));
        // Only the order differs, so the lookup succeeds only if hashCode and equals both leave
        // the order out.
        assertTrue(set.contains(category(7, "北京", 2)));
    }
}
