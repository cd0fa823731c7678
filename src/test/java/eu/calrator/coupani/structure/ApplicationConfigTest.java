/*
 * Parses a config JSON with the Gson from AQueryFactory into ApplicationConfig and checks its
 * poi_param list. The list holds two boolean parameters, one slider and one multichoise parameter
 * with two choices. Each parameter is looked up by its ids key through getPoiParam, and
 * createInstance turns a server value into a PlaceParamStructure.
 */
package eu.calrator.coupani.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.calrator.coupani.aquery.AQueryFactory;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.BooleanPlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config's place parameters: boolean (always_checked, uncheck_message), multichoise (choises), unknown types. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigTest {

	@Test
	public void placeParamsOfEachKindAreParsed() {
		// The keys are unquoted and the strings single-quoted, which Gson's lenient fromJson
		// parsing accepts.
		ApplicationConfig config = AQueryFactory.newGson().fromJson("{global:{poi_param:["
				+ "{type:'boolean',ids:'lifeguard',name:{en:'Lifeguard'},always_checked:true,uncheck_message:{en:'Sure?'}},"
				+ "{type:'boolean',ids:'wc',name:{en:'WC',cs:'Záchod'}},"
				+ "{type:'slider',ids:'depth',name:{en:'Depth'}},"
				+ "{type:'multichoise',ids:'beach',name:{en:'Beach'},unknown:{en:'?'},image:'beach.png',choises:["
				+ "{id:1,ids:'sand',name:{en:'Sand'}},{id:2,ids:'grass',name:{en:'Grass'}}]}]}}", ApplicationConfig.class);
		ApplicationConfig.Global global = config.global;

		BooleanPlaceParam lifeguard = (BooleanPlaceParam) global.getPoiParam("lifeguard");
		assertTrue(lifeguard.alwaysChecked);
		// name and uncheck_message are per-language maps; getString returns the en text under the
		// test's locale.
		assertEquals("Sure?", lifeguard.uncheckMessage.getString());
		BooleanPlaceParam wc = (BooleanPlaceParam) global.getPoiParam("wc");
		// Without always_checked and uncheck_message, the defaults are false and null.
		assertFalse(wc.alwaysChecked);
		assertNull(wc.uncheckMessage);
		assertEquals("WC", wc.name.getString());
		// Only the exact lowercase "yes" gives true; "YES" gives false.
		assertTrue(((PlaceParamStructure.BooleanPlaceParamStructure) wc.createInstance("yes")).value);
		assertFalse(((PlaceParamStructure.BooleanPlaceParamStructure) wc.createInstance("YES")).value);

		// The slider entry stays in the list as null at index 2, so getPoiParam cannot find it.
		assertNull(global.poiParam.get(2));
		assertNull(global.getPoiParam("depth"));

		MultichoisePlaceParam beach = (MultichoisePlaceParam) global.getPoiParam("beach");
		assertEquals(2, beach.choises.size());
		// Choices are found by their ids key; grass has id 2, and a choice prints as its name.
		assertEquals(2, beach.getChoise("grass").id);
		assertEquals("Sand", beach.getChoise("sand").toString());
		assertEquals("grass", beach.createInstance("grass").getStringValue());
		// A value that is not among the choices gives an instance whose string value is null.
		assertNull(beach.createInstance("pebbles").getStringValue());
	}
}
