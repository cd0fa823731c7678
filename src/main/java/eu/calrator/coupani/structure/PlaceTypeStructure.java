/*
 * Holds one place type: its id, a multilingual name and the names of its list and map images. Each
 * image getter builds a full URL at call time through the global config's category-image URL
 * builder, and toString gives the name's string.
 */
package eu.calrator.coupani.structure;

import eu.calrator.coupani.MyApplication;

public class PlaceTypeStructure {

    public int id;
    public ApplicationConfig.MultilangualString name;

    private String imageList;
    private String imageMap;


    public long imageListTimestamp;
    public long imageMapTimestamp;





    public PlaceTypeStructure(int gId, ApplicationConfig.MultilangualString gName) {
        id = gId;
        name = gName;
    }


    public String getListImageUrl() {
        return MyApplication.getInstance().getAppConfig().global.url.getCategoryImageUrl(imageList);
    }


    public String getMapImageUrl() {
        return MyApplication.getInstance().getAppConfig().global.url.getCategoryImageUrl(imageMap);
    }


    @Override
    public String toString() {
        return  name.getString();
    }


}
