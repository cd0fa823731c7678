/*
 * Talks to the server's connector endpoint for the app. It builds request URLs from format
 * templates, downloads JSON with HTTP GET or posts forms, and passes the replies to JSONProcessor,
 * which turns them into place, locality, map-cluster and search-result structures. Read requests
 * go through downloadContent, openStream and openHttpConnection, while comment and feedback posts
 * go through sendPost and readResponse, so both paths block the calling thread. Image uploads and
 * new places use AQuery's asynchronous ajax instead, after prepareImage has shrunk, rotated and
 * re-encoded the picture. The type and rating filters set on an instance are added to the around,
 * map and locality requests.
 */
package eu.calrator.coupani.server;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.FilteredData;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.BitmapDecoder;
import eu.calrator.coupani.tool.BitmapProcessor;
import eu.calrator.coupani.tool.GetImageHelper;
import eu.calrator.vozejkmap.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {

    private static final String TAG = "ServerClient";
    /**
     * The templates with %s placeholders are String.format patterns that downloadContent fills in
     * order, so any literal percent sign added to them must be written as %%.
     */
    private static final String SERVER_URL = Config.SERVER_URL + "/connector";
    private static final String ALL_PLACES_URL = SERVER_URL + "/places?client=android&lang=%s";
    private static final String PLACES_CHANGED_FROM_URL = SERVER_URL + "/places/changed-from/%s?client=android&lang=%s";
    private static final String ONE_PLACE_URL = SERVER_URL + "?cmd=locations&detail=%s&client=android&lang=%s";
    private static final String PLACES_AROUND_COORDINATE_URL = SERVER_URL + "?cmd=locations&around=%s,%s&client=android&lang=%s";
    private static final String PLACES_AROUND_COORDINATE_SEARCH_URL = PLACES_AROUND_COORDINATE_URL + "&search=%s";
    private static final String LOCALITY_DETAIL = SERVER_URL + "?cmd=gmap_place&client=android&lang=%s&ref=%s";
    private static final String MAP_REQUEST_URL = SERVER_URL + "?cmd=locations&zoom=%s&tl=%s,%s&br=%s,%s&client=android&lang=%s";
    private static final String ADD_PLACE_URL = SERVER_URL + "?client=android";
    private static final String ADD_COMMENT_URL = SERVER_URL + "?cmd=add_comment&client=android";
    private static final String ADD_FEEDBACK_URL = SERVER_URL + "?cmd=add_feedback&client=android";
    /**
     * Sent as the User-Agent of every request. It is built once at class load from the app name, "
     * | v" and the application version.
     */
    private static final String USER_AGENT = MyApplication.getInstance().getString(R.string.app_name) + " | v" + MyApplication.getInstance().getApplicationVersion();
    private static final int MAX_IMAGE_SIZE_FOR_UPLOAD = 1280;
    /**
     * Type filter. Null means no type restriction and sends no type parameter. An empty list means
     * no type is wanted, so the around and map loads skip the network and yield nothing. Any other
     * list sends its ids to the server.
     */
    private List<Integer> typeIdFilter;
    /**
     * Minimum rating sent as filter_min_rating with every filtered request. It stays 0 until the
     * setter is called.
     */
    private int minWatterQualityFilter;

    /**
     * A single cache file reused by prepareImage. Every successful call overwrites its content
     * with the newest prepared image.
     */
    private static final File temporaryImageUploadFile = new File(MyApplication.getInstance().getCacheDir(), "uploadTemp405969458.jpg");
    
    /**
     * Konstruktor pro vytvoreni nove instance serverClienta
     */
    public ServerClient() {
        // setAgent is a static AQuery setting, so creating any ServerClient sets the agent for all
        // later AQuery requests, including those from the static sendImage and addNewPlace.
        AjaxCallback.setAgent(USER_AGENT);
    }

    /**
     * Builds the filter suffix that is appended to a format template. Example: with typeIdFilter
     * [1, 3] and rating 2 it gives "&filter_type_id=1%%7c3&filter_min_rating=2". With null it
     * gives only "&filter_min_rating=2".
     */
    private String createFilterParameters() {
        StringBuilder filter = new StringBuilder();
        if (typeIdFilter != null) {
            filter.append("&filter_type_id=");
            boolean first = true;
            for (Integer typeId : typeIdFilter) {
                if (first) {
                    first = false;
                } else {
                    // The doubled percent sign turns into a single one when downloadContent runs
                    // the URI through String.format, so the server receives the ids joined by %7c.
                    filter.append("%%7c");
                }
                filter.append(typeId);
            }
            // An empty list still sends type id 0, so the parameter has a value. For example, []
            // gives "&filter_type_id=0".
            if (typeIdFilter.size() < 1) {
                filter.append("0");
            }
        }
        filter.append("&filter_min_rating=");
        filter.append(minWatterQualityFilter);
        return filter.toString();
    }

    /**
     * Slouzi k nacteni vsech mist ve formatu json
     * @return
     * @throws java.io.IOException
     */
    public String loadAllPlaces() throws IOException {
        // Returns the raw JSON text without parsing it. Parsing is left to the caller.
        return downloadContent(ALL_PLACES_URL, getLanuageCode());
    }

    /**
     * Slouzi k nacteni detailu mista ve formatu json
     * @param gPlaceId
     * @return
     * @throws java.io.IOException
     */
    public String loadPlaceDetails(long gPlaceId) throws IOException {
        // Same request as loadPlace, but it returns the unparsed JSON text.
        return downloadContent(ONE_PLACE_URL, gPlaceId + "", getLanuageCode());
    }

    public void setTypeIdFilter(List<Integer> typeIdFilter) {
        this.typeIdFilter = typeIdFilter;
    }

    public void setMinWatterQualityFilter(int minWatterQualityFilter) {
        this.minWatterQualityFilter = minWatterQualityFilter;
    }

    /**
     * Slouzi k pridani komentare na server
     * @param gPlaceId
     * @param gNickname
     * @param gEmail
     * @param gComment
     * @param gRaiting
     * @return
     * @throws java.io.IOException
     */
    public boolean addComment(long gPlaceId, String gNickname, String gEmail, String gComment, int gRaiting) throws IOException {
        boolean commentAdded;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("place-id", String.valueOf(gPlaceId)));
        nameValuePairs.add(new BasicNameValuePair("user-email", gEmail));
        nameValuePairs.add(new BasicNameValuePair("user-name", gNickname));
        nameValuePairs.add(new BasicNameValuePair("place-comment-text", gComment));
        nameValuePairs.add(new BasicNameValuePair("place-rating", String.valueOf(gRaiting)));
        nameValuePairs.add(new BasicNameValuePair("client", "android"));
        nameValuePairs.add(new BasicNameValuePair("lang", getLanuageCode()));

        try {
            sendPost(ADD_COMMENT_URL, nameValuePairs);
            // true only means the POST finished without an exception. Network failures and refused
            // requests propagate as IOException, and only a malformed URI gives false.
            commentAdded = true;
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), "URI format exception", e);
            commentAdded = false;
        }
        return commentAdded;
    }
    
    /**
     * Slouzi k odeslani zpetne vazby k mistu
     * @param gPlaceId
     * @param gNickname
     * @param gEmail
     * @param gText
     * @return
     * @throws IOException 
     */
    public boolean addFeedback(long gPlaceId, String gNickname, String gEmail, String gText) throws IOException {
        boolean feedbackSent;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("place-id", String.valueOf(gPlaceId)));
        nameValuePairs.add(new BasicNameValuePair("user-email", gEmail));
        nameValuePairs.add(new BasicNameValuePair("user-name", gNickname));
        nameValuePairs.add(new BasicNameValuePair("place-feedback", gText));
        nameValuePairs.add(new BasicNameValuePair("client", "android"));
        nameValuePairs.add(new BasicNameValuePair("lang", getLanuageCode()));

        try {
            sendPost(ADD_FEEDBACK_URL, nameValuePairs);
            // Follows the same result rule as addComment: true once the POST completes, and
            // refused or failed requests surface as IOException.
            feedbackSent = true;
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), "URI format exception", e);
            feedbackSent = false;
        }
        return feedbackSent;
    }
    
    public List<PlaceStructure> loadPlacesAround(PointF gCoordinate) throws IOException {
        return loadPlacesAround(gCoordinate, null);
    }
    
    /**
     * MApuje JSON odpoved serveru na list nactencyhc mist
     * @param gCoordinate
     * @return
     * @throws IOException
     */
    public List<PlaceStructure> loadPlacesAround(PointF gCoordinate, String gSearch) throws IOException {
        List<PlaceStructure> placeList;
        // The server is contacted only when the filter is null or non-empty. An empty type list
        // short-circuits to an empty result without any request.
        if (typeIdFilter == null || typeIdFilter.size() >= 1) {
            // The search template adds a fourth %s after the around coordinates. The filter suffix
            // goes after either template, so its own placeholders stay literal.
            String uri = (gSearch == null ? PLACES_AROUND_COORDINATE_URL : PLACES_AROUND_COORDINATE_SEARCH_URL) + createFilterParameters();
            // y is passed before x to fill around=%s,%s. Without a search, the fourth argument is
            // null and String.format ignores it, because the plain template has only three
            // placeholders. With a search, the text is URL-encoded as UTF-8 first.
            String json = downloadContent(uri, gCoordinate.y + "", gCoordinate.x + "", getLanuageCode(),
                    gSearch == null ? null : URLEncoder.encode(gSearch, "UTF-8"));
            JSONProcessor jsonProcessor = new JSONProcessor();
            try {
                JSONArray jsonArray = new JSONArray(json);
                placeList = jsonProcessor.processPlaces(jsonArray);
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error when parsing JSON server response.", e);
                // JSON parse errors are rethrown as IOException with the parse error as the cause,
                // so callers handle a single checked exception type.
                throw (IOException) new IOException().initCause(e);
            }
        } else {
            placeList = new ArrayList<PlaceStructure>(0);
        }
        return placeList;
    }

    public FilteredData loadFiltered(PointF gCoordinate, String gSearch) throws IOException {
        FilteredData result;
        // A search shorter than two characters returns null without any request. For example, "a"
        // gives null, while "ab" is sent. Callers must expect null.
        if (gSearch.length() < 2) {
            result = null;
        } else {
            // Unlike loadPlacesAround, this request carries no type or rating filter suffix.
            String json = downloadContent(PLACES_AROUND_COORDINATE_SEARCH_URL, gCoordinate.y + "", gCoordinate.x + "", getLanuageCode(), URLEncoder.encode(gSearch, "UTF-8"));
            JSONProcessor jsonProcessor = new JSONProcessor();
            try {
                result = jsonProcessor.processFilteredData(json);
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error when parsing JSON server response.", e);
                throw (IOException) new IOException().initCause(e);
            }
        }
        return result;
    }
    
    /**
     * Slouzi k nacteni upravenych mist z databaze
     * @param gDate
     * @return
     * @throws IOException
     */
    public String loadPlacesChangedFrom(Date gDate) throws IOException {
        // The date goes into the path as milliseconds since the epoch, taken from getTime.
        return downloadContent(PLACES_CHANGED_FROM_URL, gDate.getTime() + "", getLanuageCode());
    }
    
    /**
     * Slouzi k nahrani detailu o jednom miste
     * @param gPlaceId
     * @return
     * @throws IOException
     */
    public PlaceStructure loadPlace(long gPlaceId) throws IOException {
        PlaceStructure place = null;
        String json = downloadContent(ONE_PLACE_URL, gPlaceId + "", getLanuageCode());
        JSONProcessor jsonProcessor = new JSONProcessor();
        if (Config.DEBUG) {
            Log.d(TAG, "JSON: " + json);
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<PlaceStructure> placeList = jsonProcessor.processPlaces(jsonArray);
            // An empty array gives a null result instead of an exception. Any elements after the
            // first are ignored.
            if (placeList.size() > 0) {
                place = placeList.get(0);
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error when parsing JSON server response.", e);
            throw (IOException) new IOException().initCause(e);
        }
        return place;
    }
    
    public void loadLocalityDetail(LocalityStructure gLocality) throws IOException {
        String uri = LOCALITY_DETAIL + createFilterParameters();
        // The locality template takes the language before the reference, so the arguments follow
        // that order. The filter suffix comes after it.
        String json = downloadContent(uri, getLanuageCode(), gLocality.reference);       
        JSONProcessor jsonProcessor = new JSONProcessor();
        try {
            // processLocality fills the given locality object in place, so the caller's object
            // holds the result.
            jsonProcessor.processLocality(json, gLocality);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error when parsing JSON server response.", e);
            throw (IOException) new IOException().initCause(e);
        }
    }
    
     /**
     * Slouzi k nahrani dat z databaze pro map.
     * @param gZoom
     * @param gTopLeft
     * @param gBottomRight
     * @throws IOException
     */
    public void loadPlacesAndClustersForMap(int gZoom, PointF gTopLeft, PointF gBottomRight, List<PlaceStructure> placeList, List<MapClusterStructure> clusterList) throws IOException {
        // Results are written into the caller's placeList and clusterList through processMapData.
        // The URL takes the zoom, then the top-left y and x, then the bottom-right y and x, then
        // the language.
        if (typeIdFilter == null || typeIdFilter.size() >= 1) {
            String uri = MAP_REQUEST_URL + createFilterParameters();
            String json = downloadContent(uri, gZoom + "", gTopLeft.y + "", gTopLeft.x + "", gBottomRight.y + "", gBottomRight.x + "", getLanuageCode());
            JSONProcessor jsonProcessor = new JSONProcessor();
            try {
                jsonProcessor.processMapData(json, placeList, clusterList);
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error when parsing JSON server response.", e);
                throw (IOException) new IOException().initCause(e);
            }
        } else {
            placeList = new ArrayList<PlaceStructure>(0);
            clusterList = new ArrayList<MapClusterStructure>();
        }
    }

    /**
     * Slouzi k nacteni textu z domluvene url
     * @param gUri
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    private String downloadContent(String gUri, String... gParams) throws ClientProtocolException, IOException {
        // Each vararg fills the next %s in order. Extra arguments are ignored, while too few make
        // String.format throw an unchecked format exception.
        gUri = String.format(Locale.ENGLISH, gUri, (Object[]) gParams);
        InputStream inputStream;
        try {
            inputStream = openStream(gUri);
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), "URI format exception", e);
            // A malformed URI is turned into an unchecked RuntimeException here, so it escapes
            // callers that only catch IOException.
            throw new RuntimeException(e);
        }
        // No charset is given, so the reader decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder(256000);
        char[] chars = new char[256000];
        int read;
        try {
            // Reads chunks of up to 256000 characters until read returns -1. The finally block
            // closes the stream even when reading fails.
            while ((read = bufferedReader.read(chars)) >= 0) {
                builder.append(chars, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return builder.toString();
    }

    /**
     * Otevre Stream
     * @param gUri
     * @return
     * @throws URISyntaxException
     * @throws ClientProtocolException
     * @throws IOException
     */
    private InputStream openStream(String gUri) throws URISyntaxException, ClientProtocolException, IOException {
        // The URI constructor rejects unescaped characters such as spaces, which is why search
        // text is URL-encoded before it reaches the template.
        URI uri = new URI(gUri);
        HttpGet request = new HttpGet(uri);
        request.addHeader("User-Agent", USER_AGENT);
        HttpResponse response = openHttpConnection(request);
        HttpEntity entity = response.getEntity();
        // The returned stream belongs to the caller, which must close it. downloadContent does so.
        InputStream inputStream = entity.getContent();
        return inputStream;
    }

    /**
     * Slouzi k odesilani formulare ve tvaru POST
     * @param gUri
     * @param gNameValueParameters
     * @return
     * @throws URISyntaxException
     * @throws IOException
     */
    private String sendPost(String gUri, List<NameValuePair> gNameValueParameters) throws URISyntaxException, IOException {
        URI uri = new URI(gUri);
        HttpPost request = new HttpPost(uri);
        request.addHeader("User-Agent", USER_AGENT);
        // The parameters travel as a URL-encoded form body in UTF-8.
        request.setEntity(new UrlEncodedFormEntity(gNameValueParameters, "UTF-8"));
        HttpResponse response = openHttpConnection(request);
        String responseStr = readResponse(response);
        // A reply containing "error" is logged and thrown as an IOException, so addComment and
        // addFeedback don't report a refused request as sent.
        if (responseStr.contains("\"error\"")) {
            Log.d(MyApplication.LOG_TAG, responseStr);
            throw new IOException(responseStr);
        }
        return responseStr;
    }

    /**
     * Slouzi k nacteni text odpovedi serveru
     * @param response
     * @return
     * @throws IllegalStateException
     * @throws IOException
     */
    private String readResponse(HttpResponse response) throws IllegalStateException, IOException {
        // Decodes with the platform default charset and joins the lines without their line breaks.
        // The result is used for the error check and is returned by sendPost.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }

    /**
     * Slouzi k otevreni http spojeni. pokud httpClient do 3s spojeni neotevre nebo do 5s neprijdou data, vyvola vyjimku
     * @param gRequest
     * @return
     * @throws IOException
     */
    private HttpResponse openHttpConnection(HttpUriRequest gRequest) throws IOException {
        // A new DefaultHttpClient is built for each request, so calls share no connection state.
        // It waits at most 3000 ms to connect and 5000 ms between received data.
        HttpParams httpParameters = new BasicHttpParams();
        final int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        final int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient.execute(gRequest);
    }

    /**
     * Returns at once. The server's JSON reply or the failure is delivered later to gCallback
     * through AQuery. The place id, user fields and optional caption are sent together with the
     * prepared image file.
     */
    public static void sendImage(File imageFile, long gPlaceId, String gEmail, String gName, String gText, Context gApplicationContext, Activity gActivity, AjaxCallback<JSONObject> gCallback) {
        String uri = SERVER_URL + "?cmd=add_image";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("place-id", gPlaceId);
        params.put("user-email", gEmail);
        params.put("user-name", gName);
        params.put("client", "android");
        if (gText != null) {
            params.put("place-image-text", gText);
        }
        // Gives the shared temporary JPEG when preparation succeeds, and the original file when it
        // fails.
        imageFile = prepareImage(imageFile);
        params.put("place-image", imageFile);

        AQuery aq = new AQuery(gApplicationContext);
        aq.ajax(uri, params, JSONObject.class, gCallback);
    }
    
    private static File prepareImage(File imageFile) {
        try {
            // Decodes within the 1280-pixel bound. If the bitmap is still larger on either side,
            // it is scaled to fit, and the original bitmap is recycled to free its memory.
            Bitmap bm = BitmapDecoder.decodeFile(imageFile, MAX_IMAGE_SIZE_FOR_UPLOAD, MAX_IMAGE_SIZE_FOR_UPLOAD);
            if (bm.getWidth() > MAX_IMAGE_SIZE_FOR_UPLOAD || bm.getHeight() > MAX_IMAGE_SIZE_FOR_UPLOAD) {
                Bitmap resizedBm = BitmapProcessor.scaleToFitIn(bm, MAX_IMAGE_SIZE_FOR_UPLOAD, MAX_IMAGE_SIZE_FOR_UPLOAD, MyApplication.getInstance(), false);
                bm.recycle();
                bm = resizedBm;
            }
            // Rotates by the EXIF orientation read from the original file path, because the
            // re-encoded bitmap is written to a different file.
            final int imageRotationDegrees = GetImageHelper.getExifOrientation(imageFile.getAbsolutePath());
            bm = BitmapProcessor.rotate(bm, imageRotationDegrees);
            if (temporaryImageUploadFile.exists()) {
                temporaryImageUploadFile.delete();
            }
            OutputStream out = new FileOutputStream(temporaryImageUploadFile);
            // Re-encodes as JPEG at quality 85 into the shared temporary file. The old copy is
            // deleted first.
            bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            bm.recycle();
            // Reached only when decoding, scaling, rotating and writing all succeed. An
            // IOException or OutOfMemoryError leaves imageFile as the original file.
            imageFile = temporaryImageUploadFile;
        } catch (IOException e) {
        
        } catch (OutOfMemoryError e) {
        
        }
        return imageFile;
    }

    public static void addNewPlace(PlaceStructure gPlace, String gEmail, String gNick, File gImage, String gImageDescription, Context gApplicationContext, AjaxCallback<JSONObject> gCallback) {
        // The English locale keeps a dot as the decimal mark, and %f prints six decimals with y
        // first. For example, y 50.08 and x 14.42 give "50.080000,14.420000".
        String placeGpsStr = String.format(Locale.ENGLISH, "%1$f,%2$f", gPlace.coordinate.y, gPlace.coordinate.x);
        Map<String, Object> params = new HashMap<String, Object>();
        // In debug builds, "[Test] " is put in front of the title.
        params.put("title", (Config.DEBUG? "[Test] " : "") + gPlace.name);
        params.put("description", gPlace.description);
        params.put("gps", placeGpsStr);
        params.put("author", gEmail);
        params.put("author_name", gNick);
        params.put("type", gPlace.type_id);
        params.put("rating", gPlace.rating + "");
        params.put("cmd", "add");
        params.put("client", "android");
        params.put("lang", getLanuageCode());
        // Each place parameter is added under its ids key. Because the map is a HashMap, a key
        // equal to an earlier entry replaces that entry.
        for (PlaceParamStructure param : gPlace.getParamList()) {
            params.put(param.ids, param.getStringValue());
        }
        // The image is attached only when both the image and its description are given. Otherwise
        // the place is sent without an image.
        if (gImageDescription != null && gImage != null) {
            
            if (gImageDescription != null) {
                params.put("place-image-text", gImageDescription);
            }
            params.put("place-image", prepareImage(gImage));
        }
        AQuery aq = new AQuery(gApplicationContext);
        aq.ajax(ADD_PLACE_URL, params, JSONObject.class, gCallback);
    }
    
    /**
     * Returns the default locale's language code, falling back to the locale of the resources
     * configuration when that code is empty. It fills the lang parameter of the requests.
     */
    private static String getLanuageCode() {
        String lang = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(lang)) {
            lang = MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        }
        return lang;
    }
}
