/*
 * Contract for read-only views that show one place parameter by ids.
 */
package eu.calrator.coupani.view;

import eu.calrator.coupani.structure.PlaceStructure;

public interface PlaceParamView {

	public void setParamIds(String gParamIds);
	public void loadValue(PlaceStructure gPlaceStructure) ;

}
