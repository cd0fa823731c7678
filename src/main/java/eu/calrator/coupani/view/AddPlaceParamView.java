/*
 * Contract for form widgets that fill a place parameter and write it back.
 */
package eu.calrator.coupani.view;

import eu.calrator.coupani.structure.PlaceStructure;

public interface AddPlaceParamView {

	public void loadValue(PlaceStructure gPlaceStructure) ;
	public void saveValue(PlaceStructure gPoi) ;

}
