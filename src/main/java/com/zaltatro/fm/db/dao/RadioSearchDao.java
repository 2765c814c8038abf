/*
 * Looks up channel rows by location or by a substring of name or hz. query is the single read path
 * and maps key, name, location_key, hz and weight onto RadioEntry. searchByName orders its results
 * in stages: by weight, then by where the typed text falls in each name, with separate case-aware
 * rules for a single Latin letter. Because Collections.sort is stable, each stage keeps the
 * earlier order among ties. searchByNameOrHz puts hz matches ahead of name matches.
 */
package com.zaltatro.fm.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.columns.ChannelColumns;
import com.zaltatro.fm.framework.component.database.ContextComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 电台搜索
 */
public class RadioSearchDao extends ContextComponent<RadioEntry> {
    private static RadioSearchDao instance = null;

    public RadioSearchDao(Context context) {
        super(context);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Synchronized lazy creation; it throws IllegalArgumentException if the application context is
     * null on the first call.
     */
    public static synchronized RadioSearchDao getInstance() {
        if (instance == null) {
            Context context = KGCommonApplication.getContext();
            if (context == null) {
                throw new IllegalArgumentException("context is null!");
            }
            instance = new RadioSearchDao(context);
        }
        return instance;
    }

    public List<RadioEntry> query(String selectClause, String[] selectArgs,
                                  String sortOrder, int limit) {
        Uri uri = ChannelColumns.CONTENT_URI;
        // A positive limit is sent as a limit URI parameter, so 5 gives CONTENT_URI?limit=5.
        if (limit > 0) {
            uri = uri.buildUpon()
                    .appendQueryParameter("limit", "" + limit)
                    .build();
        }
        Cursor c = null;
        try {
            c = ContentQuery.query(context, uri, null, selectClause,
                    selectArgs, sortOrder);
        } catch (Exception e) {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // A failed lookup or a null cursor yields an empty list, never null.
        List<RadioEntry> entrys = new ArrayList<RadioEntry>();
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                RadioEntry entry = new RadioEntry();
                entry.setRadioId(c.getLong(c.getColumnIndexOrThrow("key")));
                entry.setName(c.getString((c.getColumnIndexOrThrow("name"))));
                entry.setParentKey(c.getInt((c.getColumnIndexOrThrow("location_key"))));
                // Only the first space-separated token of hz is kept; a null or empty hz leaves it
                // unset.
                String hz = c.getString(c.getColumnIndexOrThrow("hz"));
                if (!TextUtils.isEmpty(hz)) {
                    String[] hzArr = hz.split(" ");
                    entry.setHz(hzArr[0]);
                }
                entry.setWeight(c.getInt((c.getColumnIndexOrThrow("weight"))));
                entrys.add(entry);
                c.moveToNext();
            }
            c.close();
        }
        return entrys;
    }

    public ArrayList<RadioEntry> findByLocation(int location) {
        // Rows of one location, lightest weight first.
        return (ArrayList<RadioEntry>) query("location_key = ? ",
                new String[]{String.valueOf(location)},
                "weight asc ", 0);
    }

    public ArrayList<RadioEntry> searchByName(final String name, final int location) {
        ArrayList<RadioEntry> entrys;

        // name goes into a LIKE pattern unescaped, so any % or _ in it keeps its wildcard meaning;
        // location -1 below means all locations.
        String pattern = "%" + name + "%";
        if (location == -1) {
            entrys = (ArrayList<RadioEntry>) query("name like ?",
                    new String[]{pattern},
                    "key asc ",
                    0);
        } else {
            entrys = (ArrayList<RadioEntry>) query("name like ? and location_key = ? ",
                    new String[]{pattern, String.valueOf(location)},
                    "key asc ",
                    0);
        }
        // First pass: ascending weight. The later sorts are stable, so entries that tie there stay
        // in weight order.
        Collections.sort(entrys, new Comparator<RadioEntry>() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            //排序中，按照电台在频率列表中出现的顺序排序
            public int compare(RadioEntry lhs, RadioEntry rhs) {
                int nameIndex0 = lhs.getWeight();
                int nameIndex1 = rhs.getWeight();
                if (nameIndex0 < nameIndex1) return -1;
                if (nameIndex0 > nameIndex1) return 1;
                return 0;
            }
        });
        //加了英文后，需要根据首字母等进行重新调整顺序
        if (name.length() == 1 && Pattern.compile("[a-zA-Z]").matcher(name).matches()) {
            int len = entrys.size();
            List<RadioEntry> listX = new ArrayList<RadioEntry>();
            List<RadioEntry> listY = new ArrayList<RadioEntry>();

            for (int i = 0; i < len; i++) {
                RadioEntry curentry = entrys.get(i);
                // For a lowercase letter such as "a": a name without "a" goes to listX; "aBA" goes
                // to listY because "a" comes first; "Ab a" goes to listX. For an uppercase "A": a
                // name without "A" goes to listX, and a name whose first "a" comes before its
                // first "A" goes to listX. Everything else goes to listY.
                if (curentry.getName().indexOf(name) < 0) {
                    //名称中，不含有输入字符的
                    listX.add(curentry);
                } else if (Character.isLowerCase(name.toCharArray()[0])) {

                    //对小写字符进行搜索时
                    if (curentry.getName().indexOf(name.toUpperCase()) >= 0) {
                        //名称中，有输入字符的大写形式
                        if (curentry.getName().indexOf(name) <= curentry.getName().indexOf(name.toUpperCase())) {
                            //小写字符先于、等于大写字符
                            listY.add(curentry);
                        } else {
                            listX.add(curentry);
                        }
                    } else {
                        listY.add(curentry);
                    }
                } else {
                    //对大写字符进行搜索时
                    if (curentry.getName().indexOf(name.toLowerCase()) >= 0) {
                        //名称中，有输入字符的小写形式
                        if (curentry.getName().indexOf(name.toLowerCase()) < curentry.getName().indexOf(name)) {
                            //大写字符不具有优先度
                            listX.add(curentry);
                        } else {
                            listY.add(curentry);
                        }
                    } else {
                        listY.add(curentry);
                    }
                }
            }
            // listY is sorted by where the typed letter first appears and listX by its opposite
            // case. In listX, names lacking that opposite case get indexOf -1 and so come first.
            if (Character.isLowerCase(name.toCharArray()[0])) {  //对小写字符进行搜索时，先根据小写排序，再根据大写排序，大写结果放入后表中

                Collections.sort(listY, new Comparator<RadioEntry>() {
                    {
                        if (DebugFlags.enabled) {
                            System.out.println(Hack.class);
                        }
                    }

                    //对小写字符进行搜索时，先根据小写进行排序
                    @Override
                    public int compare(RadioEntry lhs, RadioEntry rhs) {
                        int nameIndex0 = lhs.getName().indexOf(name);
                        int nameIndex1 = rhs.getName().indexOf(name);
                        if (nameIndex0 < nameIndex1) return -1;
                        if (nameIndex0 > nameIndex1) return 1;
                        return 0;
                    }
                });

                Collections.sort(listX, new Comparator<RadioEntry>() {
                    {
                        if (DebugFlags.enabled) {
                            System.out.println(Hack.class);
                        }
                    }

                    //后表中的排序，根据大写进行排序
                    @Override
                    public int compare(RadioEntry lhs, RadioEntry rhs) {
                        int nameIndex0 = lhs.getName().indexOf(name.toUpperCase());
                        int nameIndex1 = rhs.getName().indexOf(name.toUpperCase());
                        if (nameIndex0 < nameIndex1) return -1;
                        if (nameIndex0 > nameIndex1) return 1;
                        return 0;
                    }
                });
            } else {  //对大写字符进行搜索时，先根据大写排序，再根据小写排序，小写结果放入后表中
                // Mirror of the lowercase branch: listY is sorted by the uppercase letter's
                // position and listX by the lowercase one's, with -1 again placing names without
                // it at the front of listX.
                Collections.sort(listY, new Comparator<RadioEntry>() {
                    {
                        if (DebugFlags.enabled) {
                            System.out.println(Hack.class);
                        }
                    }

                    //对大写字符进行搜索时，先根据大写进行排序
                    @Override
                    public int compare(RadioEntry lhs, RadioEntry rhs) {
                        int nameIndex0 = lhs.getName().indexOf(name);
                        int nameIndex1 = rhs.getName().indexOf(name);
                        if (nameIndex0 < nameIndex1) return -1;
                        if (nameIndex0 > nameIndex1) return 1;
                        return 0;
                    }
                });

                Collections.sort(listX, new Comparator<RadioEntry>() {
                    {
                        if (DebugFlags.enabled) {
                            System.out.println(Hack.class);
                        }
                    }

                    //后表中的排序，根据小写进行排序
                    @Override
                    public int compare(RadioEntry lhs, RadioEntry rhs) {
                        int nameIndex0 = lhs.getName().indexOf(name.toLowerCase());
                        int nameIndex1 = rhs.getName().indexOf(name.toLowerCase());
                        if (nameIndex0 < nameIndex1) return -1;
                        if (nameIndex0 > nameIndex1) return 1;
                        return 0;
                    }
                });
            }
            // The final order is every listY entry followed by every listX entry, with each part
            // keeping the order it was sorted into.
            entrys.clear();
            entrys.addAll(listY);
            entrys.addAll(listX);

        } else {
            // For longer or non-letter input, entries are sorted by where the exact text first
            // appears: with "FM", "FM1" (0) comes before "AFM" (1). Names that do not contain it
            // exactly get -1 and come first.
            Collections.sort(entrys, new Comparator<RadioEntry>() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                //汉字电台电台名称播放顺序
                @Override
                public int compare(RadioEntry lhs, RadioEntry rhs) {
                    int nameIndex0 = lhs.getName().indexOf(name);
                    int nameIndex1 = rhs.getName().indexOf(name);
                    if (nameIndex0 < nameIndex1) return -1;
                    if (nameIndex0 > nameIndex1) return 1;
                    return 0;
                }
            });
        }
        return entrys;
    }

    /**
     * Returns hz matches first, then name matches, each block in ascending key order; the merged
     * list is not sorted again.
     */
    public ArrayList<RadioEntry> searchByNameOrHz(String name, int location) {
        ArrayList<RadioEntry> entrys;
        String pattern = "%" + name + "%";
        if (location == -1) {
            String selection1 = "hz like ?";
            String selection2 = "name like ?";

            entrys = (ArrayList<RadioEntry>) query(selection1,
                    new String[]{pattern},
                    "key asc ",
                    0);
            ArrayList<RadioEntry> nameMatches = (ArrayList<RadioEntry>) query(selection2,
                    new String[]{pattern},
                    "key asc ",
                    0);

            // removeAll drops name matches that equal an hz match under RadioEntry.equals before
            // they are appended.
            nameMatches.removeAll(entrys);
            entrys.addAll(nameMatches);

        } else {
            String selection1 = "hz like ? and location_key = ? ";
            String selection2 = "name like ? and location_key = ? ";

            entrys = (ArrayList<RadioEntry>) query(selection1,
                    new String[]{pattern, String.valueOf(location)},
                    "key asc ",
                    0);
            ArrayList<RadioEntry> nameMatches = (ArrayList<RadioEntry>) query(selection2,
                    new String[]{pattern, String.valueOf(location)},
                    "key asc ",
                    0);

            // Same merge as the all-locations branch, with both queries limited to the given
            // location_key.
            nameMatches.removeAll(entrys);
            entrys.addAll(nameMatches);
        }
        return entrys;
    }
}
