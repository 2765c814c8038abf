/* Stand-in for the host app's content provider for com.zaltatro.provider: it opens each database component named by its <meta-data> in the manifest and hands every URI to the component that owns its path. */
package com.zaltatro.common.database;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DatabaseProvider extends ContentProvider {
    private final List<DatabaseComponent> components = new ArrayList<DatabaseComponent>();

    @Override
    public boolean onCreate() {
        try {
            Bundle names = getContext().getPackageManager().getProviderInfo(
                    new ComponentName(getContext(), getClass()), PackageManager.GET_META_DATA).metaData;
            for (String name : names.keySet()) {
                DatabaseComponent component = (DatabaseComponent) Class.forName(name).getDeclaredConstructor().newInstance();
                component.open(getContext());
                components.add(component);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot open database components", e);
        }
        return true;
    }

    /** The components' paths are distinct, so the one whose getType accepts the URI owns it. */
    private DatabaseComponent owner(Uri uri) {
        for (DatabaseComponent component : components) {
            try {
                component.getType(uri);
                return component;
            } catch (IllegalArgumentException e) {
                // not this component's path
            }
        }
        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return owner(uri).getType(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return owner(uri).query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return owner(uri).insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return owner(uri).delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return owner(uri).update(uri, values, selection, selectionArgs);
    }
}
