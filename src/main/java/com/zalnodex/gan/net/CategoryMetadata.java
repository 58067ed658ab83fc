/*
 * Maps a category id string to a feed id, a color and a priority, kept in one table that is filled
 * once when the class is first used. Three static getters each look up the id and return one
 * field, or a sentinel when the id has no entry. Keys must match exactly, so "4476" is found but "
 * 4476" is not. Hashtable rejects null keys, so passing a null id throws NullPointerException
 * instead of returning the sentinel.
 */
package com.zalnodex.gan.net;

import java.util.Hashtable;

/**
 * Static lookup of feed id, color and priority by category id.
 *
 */
public class CategoryMetadata {

    /**
     * Created during class initialization, so the table is full before any static getter can read
     * it.
     */
    private static CategoryMetadata categoryMetadata = new CategoryMetadata();
    /**
     * Long ids are stored as text, so values beyond int range need no numeric handling. A repeated
     * key in put would silently replace the earlier entry; every key listed below is distinct.
     */
    private Hashtable<String, CategoryData> categoryMap;

    /**
     * Private, so the single static instance is the only one and the table is never rebuilt.
     */
    private CategoryMetadata() {
        categoryMap = new Hashtable<String, CategoryData>();

        // Colors and priorities may repeat across ids, as 4477 and 4544 both get priority 3, so
        // neither identifies a category.
        categoryMap.put("4476", new CategoryData("KEBAIX46EJURRGC6AF","37ded7",1));
        categoryMap.put("4478", new CategoryData("ABNWMWSMQM3RKH33AF","dde200",2));
        categoryMap.put("4477", new CategoryData("K5DFKXU4EZ4ATTAJAE","ff540f",3));
        categoryMap.put("4485", new CategoryData("AIDAGWJPE2RAMTAIAICA","00d400",4));
        categoryMap.put("4480", new CategoryData("KWIFEV42PAZRAU34KD","ff8c7a",5));
        categoryMap.put("4479", new CategoryData("ANKRIWSQPWURKUIQAH","a257ee",6));
        categoryMap.put("4486", new CategoryData("LFLAPXUWP2TATURFASJB","f391f0",7));

        categoryMap.put("4539", new CategoryData("A6IRKX2LPFUARHZGAB","37ded7",8));
        categoryMap.put("4544", new CategoryData("ASIAGX2IPBRARGZDKE","ff540f",3));
        categoryMap.put("4545", new CategoryData("KVDFCAL2EZ2FEHAQAE","a257ee",7));
        categoryMap.put("4546", new CategoryData("K5DRGVD4E6RAGU3UAB","00d400",5));
        categoryMap.put("4548", new CategoryData("AWKRIWJJPWURMT3TKH","f391f0",2));

        categoryMap.put("5074", new CategoryData("AMCWAX2QEV2RRSRAB6LB","e90068",1));
        categoryMap.put("5075", new CategoryData("KNLACA49P2SFASZBBZAB","dde200",4));
        categoryMap.put("5076", new CategoryData("K6JACW44PJSAISZHBJLA","ff8c7a",6));

        // Every id in this group shares the same color and priority 14.
        categoryMap.put("270563379412992", new CategoryData("KSIWPX4ZPE3ARGAKBB","ffffff",14));
        categoryMap.put("270563916283904", new CategoryData("K2JFCWL3PI2AMUAEAF","ffffff",14));
        categoryMap.put("270564184719360", new CategoryData("ASJWPWSIPM3AKSRCBE","ffffff",14));
        categoryMap.put("270564453154816", new CategoryData("AWLRCV2JP6SAAUZDAC","ffffff",14));
        categoryMap.put("270564721590272", new CategoryData("A5DRMWJLE6TRMUTXAD","ffffff",14));
        categoryMap.put("270564990025728", new CategoryData("KBIAXV45PBVAAU3WLC","ffffff",14));
        categoryMap.put("270564990025729", new CategoryData("KWIWMBU2PE3WKHZGAG","ffffff",14));
        categoryMap.put("270565258461184", new CategoryData("KADRMAD5E6TWGTKWKA","ffffff",14));
        categoryMap.put("270565258461185", new CategoryData("KNKAXXU9PSVATUIAKE","ffffff",14));
        categoryMap.put("270565527420928", new CategoryData("KJNFAXU7QI2RTUCVAF","ffffff",14));
        categoryMap.put("270565526896640", new CategoryData("ABNFEB2MQIZWIGCXBG","ffffff",14));
        categoryMap.put("270565795856384", new CategoryData("KECWAWU6EV2RKSZNKD","ffffff",14));
        categoryMap.put("270566063767552", new CategoryData("KWJRKVL2PNUAEGREAH","ffffff",14));
        categoryMap.put("270566332203008", new CategoryData("ASLWMVSIP53RCHAFKF","ffffff",14));
        categoryMap.put("270566600638464", new CategoryData("ASIFCVJIPA2AEGTRLE","ffffff",14));

    }

    /**
     * Fields are public so the outer getters can read them directly from the looked-up entry.
     */
    private class CategoryData {
        public String category_feeds;
        public String category_color;
        public int category_priority;
      
        public CategoryData(String feed, String color, int priority) {
            category_feeds = feed;
            category_color = color;
            category_priority = priority;
        }
    }

    /**
     * Returns null for an unknown id; getNewsPageForCategory and getNewsPageForTheme then send no
     * request.
     */
    public static String getCategoryFeeds(String category_id) {
        CategoryData data = categoryMetadata.categoryMap.get(category_id);
        if (data != null) {
            return data.category_feeds;
        } else {
            return null;
        }
    }

    public static String getCategoryColor(String category_id) {
        CategoryData data = categoryMetadata.categoryMap.get(category_id);
        if (data != null) {
            return data.category_color;
        } else {
            return null;
        }
    }

    /**
     * Unknown ids give -1, since an int cannot be null. The listed priorities run from 1 to 14, so
     * -1 never matches a real entry: "4544" gives 3, "9999" gives -1.
     */
    public static int getCategoryPriority(String category_id) {
        CategoryData data = categoryMetadata.categoryMap.get(category_id);
        if (data != null) {
            return data.category_priority;
        } else {
            return -1;
        }
    }
}
