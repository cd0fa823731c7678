/*
 * Three-digit string codes for error states, plus "100" for success. They are strings, so compare
 * them with equals; the leading zeros are part of each value.
 */
package eu.calrator.coupani.aquery;

public class ErrorCodes {

	// General errors
	public static final String WRONG_METOD_RESOURCE =  "000";

	public static final String ACCESS_DENIED =  "001";

	/**
	 * The 02x codes cover login and token failures.
	 */
	public static final String LOGIN_FAILED =  "020";
	public static final String TOKEN_FAILED =  "021";
	public static final String WRONG_LOGIN_FIELDS =  "022";

	// Errors regarding users and data
	public static final String USER_WASNT_FOUND =  "030";

	public static final String HOLE_WASNT_FOUND =  "040";

	/**
	 * This code is listed before the 051 to 055 codes, and the codes in this class aren't kept in
	 * numeric order, so check for clashes by value when adding one.
	 */
	public static final String ERROR_WHEN_SAVING_HOLE =  "056";

	public static final String LATITUDE_PARAM_IS_EMPTY =  "051";

	public static final String LONGITUDE_PARAM_IS_EMPTY =  "052";

	public static final String STATE_PARAM_IS_EMPTY =  "053";

	public static final String LENGTH_PARAM_IS_EMPTY =  "054";

	public static final String NO_PHOTO_TAKEN =  "055";

	public static final String LADDER_DONT_FOUND =  "060";

	/**
	 * The 07x codes cover an empty id parameter and lookups that found nothing.
	 */
	public static final String ID_PARAMETER_ID_EMPTY =  "070";

	public static final String ACTIVITY_WASNT_FOUND =  "071";

	public static final String USER_OR_ITEM_WASNT_FOUND =  "072";
	
	public static final String ITEM_WASNT_FOUND =  "080";
	
	public static final String PARAMS_FAILED =  "081";
	
	public static final String ALREADY_VOTE =  "082";
	

	// ERROR FOR NOT IMPLEMENTED STUFF/NOT DONE

	public static final String NOT_IMPLEMENTED = "999";

	// GENERAL
	public static final String SUCCESS = "100";
}
