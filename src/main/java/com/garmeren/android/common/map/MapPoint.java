package com.garmeren.android.common.map;

/**
 * One marker on a map. type is the entry kind (0 event, 1 photo, 2 chat, 3 geo) and id the
 * entry's id, so "type_id" finds the entry again; ectryType/ectrySubType are the entry's own
 * Type/SubType, radius its reach in metres and style the map channel's style. An on-chain ad's
 * point is keyed by its chain item id (EOS_ADROLLING_CHAIN_ITEM_ID) instead of id.
 */
public class MapPoint {
    public long id;
    /**
     * Joined with id as "type_id", so type 1 and id 42 give "1_42".
     */
    public int type;
    public double lat;
    public double lng;
    public String title;
    public String descripteion;
    public String memo;
    public String fileUrl;
    public double radius;
    public int ectryType;
    public int ectrySubType;
    public int style;
    /**
     * Set only for on-chain ads; for those points this, not id, names the entry.
     */
    public String EOS_ADROLLING_CHAIN_ITEM_ID;
}
