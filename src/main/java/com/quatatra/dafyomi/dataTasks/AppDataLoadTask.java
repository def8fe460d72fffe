package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.City;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.Region;
import com.quatatra.dafyomi.managers.ISavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.SavedShasPagesDBManager;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This class is responsible for all kind of 'global' (application scope) data manipulations<br/>
 * like fetching latest version of several vital main application data - such as cities, lessons and so on </p>
 *
 * <p> This (HandlerThread concrete class) will make sure the operations are done on a background
 * thread; network results are posted back to this thread's handler</p>
 */

public class AppDataLoadTask extends HandlerThread {

    private static final String TAG = AppDataLoadTask.class.getSimpleName();

    private static final String APP_LESSONS_DATA_URL = "http://files.studyportal.example/files/app/magid_shiors_android.xml";
    private static final String APP_CITIES_DATA_URL = "https://app.studyportal.example/mobile/jsonservice.ashx?cities=1";
    private static final String APP_REGIONS_DATA_URL = "https://app.studyportal.example/mobile/jsonservice.ashx?regions=1";

    private Handler handler;
    private final Context appContext;

    /**
     * Constructing the task does not start it. start() runs onLooperPrepared(), which queues the
     * loading job.
     */
    public AppDataLoadTask(Context context) {
        super(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // keep the application context only
        appContext = context.getApplicationContext();

    }

    @Override
    protected void onLooperPrepared() {
        Log.d(TAG, "Looper is ready");
        // The handler exists only from this point on. The response listeners post to it, and they
        // are registered only from the job below, so it is never null when they run.
        handler = new Handler(getLooper());
        // All steps run in order on this thread. The lessons fetch blocks until it is done, and
        // the city and region DB writes posted later run only after this job returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // lesssons data
                fetchLessons();
                //cities and regions
                fetchCitiesAndRegions();

                // init and list sql db structure
                ISavedShasPagesDBManager savedPagesMgr = SavedShasPagesDBManager.getInstance();
                savedPagesMgr.setAppContext(appContext);
                savedPagesMgr.listAll();
            }
        });
    }

    /**
     * fetch and parse lesson data, possibly updating lessons in DB
     */
    private void fetchLessons(){
        Log.d(TAG, "Fetch lessons data");
        InputStream stream = null;
        try{
            URL lessonsUrl = new URL(APP_LESSONS_DATA_URL);
            stream = lessonsUrl.openStream();
            Document xmlDoc = DocumentBuilderFactory.newInstance().
                    newDocumentBuilder().parse(stream);
            if (xmlDoc != null){
                xmlDoc.getDocumentElement().normalize();
                parseLessonsDataFromStream(stream, xmlDoc);
            }
            else{
                Log.e(TAG, "Cannot get XML from lessons url stream");
            }
        }
        catch (Exception e){
            Log.e(TAG, "Got error while trying to fetch lessons data: "+e.getMessage());
        }


    }

    /**
     * parse lessons data into DB
     * we manually parse the xml document
     */
    private void parseLessonsDataFromStream(InputStream stream, Document xmlDoc){
        Log.d(TAG, "Start parsing lessons data");
        ArrayList<Lesson> lessons = new ArrayList<>();
        try{

            // Every "lessons" element comes back in document order. item(0) must carry the version
            // attribute. If no such element exists, item(0) is null, and the exception is caught
            // below, so nothing is stored.
            NodeList lessonsData = xmlDoc.getElementsByTagName("lessons");

            // prepare lessons data params that will be needed later
            Node attrNode = lessonsData.item(0).getAttributes().getNamedItem("version");
            String version = attrNode.getNodeValue();
            String currentApplicationLocalVersion = AppDataManager.getLatestVersion(appContext);
            // A matching version skips the whole parse. The version is saved only after the
            // lessons are added, so a failed run leaves the old version and the next run tries
            // again.
            if (currentApplicationLocalVersion != null && currentApplicationLocalVersion.equals(version)){
                Log.d(TAG, "We already have the latest version, so return");
                return;
            }

            /**
             * go over the lessons lists
             * and take relevant lessons items & data
             */
            // start with i=1, since i=0 is the lessons data, with no interest
            for (int i = 1; i<lessonsData.getLength(); i++){
                Node testNumList = lessonsData.item(i);
                NodeList lessonsOfOneList = testNumList.getChildNodes();
                for (int j = 0; j<lessonsOfOneList.getLength(); j++){
                    Node lessonNode = lessonsOfOneList.item(j);
                    // Only element children named "lesson" are read. Whitespace text nodes and
                    // other children are skipped.
                    if (lessonNode.getNodeName()!= null && lessonNode.getNodeName().equals("lesson")){
                        Lesson lesson = new Lesson();
                        NamedNodeMap attributes = lessonNode.getAttributes();
                        // A missing attribute or a non-numeric id throws, which aborts the whole
                        // batch. No lessons are added and the version stays unchanged.
                        lesson.masechtId = Integer.valueOf(attributes.getNamedItem("masechtId").getNodeValue());
                        lesson.magidShior = attributes.getNamedItem("magidShior").getNodeValue();
                        lesson.language = attributes.getNamedItem("language").getNodeValue();
                        lesson.additionlSuffix = attributes.getNamedItem("additionlSuffix").getNodeValue();
                        lesson.audioBaseUrl = attributes.getNamedItem("audioBaseUrl").getNodeValue();
                        lesson.magidShiorId = Integer.valueOf(attributes.getNamedItem("magidShiorId").getNodeValue());
                        lesson.type = attributes.getNamedItem("type").getNodeValue();
                        lessons.add(lesson);
                    }
                }
            }

            // if we got here, we have all lessons in a list,
            // time to batch update the DB
            Log.d(TAG, "Got all lessons, now batch add them to the DB");
            // Lessons are written only once the full list is built, so a parse failure never
            // leaves a partial set.
            DYApp.addLessons(lessons);

            // update latest version
            AppDataManager.setLatestVersion(appContext, version);
            Log.d(TAG, "parsing lessons data done");
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }

    }

    private void fetchCitiesAndRegions(){
        Log.d(TAG, "Going to fetch cities and regions data");

        // let's fetch the cities from REST
        RequestQueue queue = getVolleyReqQueu();

        if (queue == null){
            Log.e(TAG, "Cannot fetch data - no volley requests queu to use");
            return;
        }

        String reqUrl = CompatUtils.urlFormatByPlatform(APP_CITIES_DATA_URL);



        // fetch cities
        GsonRequest<City[]> citiesRequest =
                new GsonRequest<City[]>(reqUrl, City[].class, new Response.Listener<City[]>() {
                    @Override
                    public void onResponse(final City[] citys) {
                        // The DB writes are posted to this thread's handler, so they run on this
                        // background thread and not on the thread that delivered the response.
                        final City[] cities = Arrays.copyOf(citys, citys.length);
                        Log.d(TAG, "Got city data, add to DB on our thread");

                        // save to DB
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (City city : cities) {
                                    AppDataManager.addCityData(appContext, city);
                                }
                                // sort cities
                                AppDataManager.sortCities(appContext);
                                Log.d(TAG, "Cities update done");
                            }
                        });

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error nothing is retried. The stored cities stay as they were.
                        Log.e(TAG,"Error during city data fetch: "+error.getMessage());

                    }
                });

        // fetch regions
        reqUrl = CompatUtils.urlFormatByPlatform(APP_REGIONS_DATA_URL);

        GsonRequest<Region[]> regionsRequest =
                new GsonRequest<Region[]>(reqUrl, Region[].class, new Response.Listener<Region[]>() {
                    @Override
                    public void onResponse(Region[] response) {
                        Log.d(TAG, "Got region data, add to DB on our thread");
                        final Region[] regions = Arrays.copyOf(response, response.length);
                        // save to DB
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Region region : regions) {
                                    AppDataManager.addRegionData(appContext, region);
                                }
                                AppDataManager.sortRegions(appContext);
                                Log.d(TAG, "Regions update done");
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,"Error during region data fetch: "+error.getMessage());

                    }
                });

        // Both requests share TAG, so one cancelAll in stopTask() stops both.
        citiesRequest.setTag(TAG);
        regionsRequest.setTag(TAG);
        queue.add(citiesRequest);
        queue.add(regionsRequest);
    }

    /**
     * get the volley queue from the application, if available
     * @return the queue, or null when the application context is not DYApp
     */
    private RequestQueue getVolleyReqQueu(){
        // When the application context is not DYApp there is no queue. fetchCitiesAndRegions()
        // then returns without sending anything, and stopTask() skips cancelling.
        if (appContext instanceof DYApp){
            return ((DYApp)appContext).getVolleyReqQueue();
        }
        return null;
    }

    /**
     * stops this body task - cancel pending requests, stop looper
     * this method is suitable form any thread
     */
    public void stopTask(){
        if (getVolleyReqQueu() != null){
            getVolleyReqQueu().cancelAll(TAG);
        }
        // This must be called after start(), because before that getLooper() returns null. quit()
        // also drops any posted DB writes that have not run yet.
        getLooper().quit();
    }
}
