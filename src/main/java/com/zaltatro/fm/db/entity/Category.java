/*
 * Holds a category's id, title, order, type and flag, and moves them across Android Parcels.
 * writeToParcel and the CREATOR's createCategory must handle the same five values in the same
 * order, since a Parcel carries no field names. Equality and hashing rest on the id alone.
 */
package com.zaltatro.fm.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltatro.android.support.hotfix.DebugFlags;

public class Category implements Parcelable {

    /**
     * The only field equals and hashCode read, so two categories with the same id but different
     * titles are equal.
     */
    private int categoryId;//ID
    private String title;
    private int order;
    private int type;
    private int flag;
    private int cachedHash;

    public Category() {
        if (DebugFlags.enabled) System.out.println(cn.jiajixin.nuwa.Hack.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: int id, string title, int order, int type, int flag.
        // createCategory reads them back in exactly this sequence, so any new field must be added
        // at the same position in both places.
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeInt(order);
        dest.writeInt(type);
        dest.writeInt(flag);
    }

    public static final Creator<Category> CREATOR = new Creator() {
        {
            if (DebugFlags.enabled) System.out.println(cn.jiajixin.nuwa.Hack.class);
        }
        public Category createFromParcel(Parcel in) {
            return createCategory(in);
        }

        public Category[] newArray(int size) {
            return newCategoryArray(size);
        }

        // Mirrors writeToParcel field for field. type and flag are assigned directly because they
        // have no setters and this nested class can reach the private fields.
        public Category createCategory(Parcel in) {
            Category category = new Category();
            category.setCategoryId(in.readInt());
            category.setTitle(in.readString());
            category.setOrder(in.readInt());
            category.type = in.readInt();
            category.flag = in.readInt();
            return category;
        }

        public Category[] newCategoryArray(int size) {
            return new Category[size];
        }

    };

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false before any cast.
        if (!(o instanceof Category)) return false;
        Category c = (Category) o;
        return categoryId == c.getCategoryId();
    }

    @Override
    public int hashCode() {
        // While cachedHash is 0, the result is 0 * 31 + categoryId, so id 7 hashes to 7 and
        // categories that are equal by id get equal hashes.
        int h = cachedHash;
        if (h == 0) {
            h = h * 31 + categoryId;
        }
        return h;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    
}
