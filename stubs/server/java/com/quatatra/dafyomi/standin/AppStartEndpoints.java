// Stand-in for the app's servers: what the app fetches when it starts.
// - https://app.studyportal.example/mobile/jsonservice.ashx?mobilesettings=1&platformid=<id>: the
//   settings of data/mobilesettings.tsv for that platform, as [{name,type,value}];
// - http://files.studyportal.example/files/app/magid_shiors_android.xml: the lesson catalog of
//   data/lessons_catalog.tsv as XML, its lesson media on MEDIA_HOST;
// - https://app.studyportal.example/mobile/jsonservice.ashx?cities=1 and ?regions=1: the havruta
//   board's cities and regions of data/cities.tsv and data/regions.tsv.
// A test may point the settings at a file of its own (useMobileSettings); the file is read at each
// request.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppStartEndpoints implements Endpoints {

    static final String APP_HOST = "app.studyportal.example";
    private static final String FILES_HOST = "files.studyportal.example";
    private static final String JSON_SERVICE = "/mobile/jsonservice.ashx";
    /**
     * The settings file the server answers from. A system property, not a static field: Robolectric
     * loads its own copy of this class for the tests, and the server's copy must see the change.
     */
    private static final String SETTINGS_FILE_PROPERTY = "standin.mobilesettings";
    public static final String SETTINGS_FILE = "mobilesettings.tsv";

    /**
     * Makes the server answer the mobile settings from this file (rows as in data/mobilesettings.tsv);
     * null goes back to the data file. A file that is missing makes the request fail (500).
     */
    public static void useMobileSettings(Path file) {
        if (file == null) {
            System.clearProperty(SETTINGS_FILE_PROPERTY);
        } else {
            System.setProperty(SETTINGS_FILE_PROPERTY, file.toAbsolutePath().toString());
        }
    }

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(APP_HOST, JSON_SERVICE, "mobilesettings", this::mobileSettings);
        server.route(APP_HOST, JSON_SERVICE, "cities", this::cities);
        server.route(APP_HOST, JSON_SERVICE, "regions", this::regions);
        server.route(FILES_HOST, "/files/app/magid_shiors_android.xml", null, this::lessonsCatalog);
    }

    /** Rows: platformid, name, type, value. An unknown platform gets an empty array. */
    private void mobileSettings(HttpExchange exchange) throws IOException {
        String platform = Http.query(exchange).getOrDefault("platformid", "");
        List<Map<String, String>> items = new ArrayList<>();
        for (String[] row : server.table(System.getProperty(SETTINGS_FILE_PROPERTY, SETTINGS_FILE))) {
            if (row[0].equals(platform)) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("name", row[1]);
                item.put("type", row[2]);
                item.put("value", row[3]);
                items.add(item);
            }
        }
        Http.sendJson(exchange, items);
    }

    /** Rows: id, name, regionId. */
    private void cities(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> cities = new ArrayList<>();
        for (String[] row : server.table("cities.tsv")) {
            Map<String, Object> city = new LinkedHashMap<>();
            city.put("id", Integer.parseInt(row[0]));
            city.put("name", row[1]);
            city.put("regionId", Integer.parseInt(row[2]));
            cities.add(city);
        }
        Http.sendJson(exchange, cities);
    }

    /** Rows: id, name. */
    private void regions(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> regions = new ArrayList<>();
        for (String[] row : server.table("regions.tsv")) {
            Map<String, Object> region = new LinkedHashMap<>();
            region.put("id", Integer.parseInt(row[0]));
            region.put("name", row[1]);
            regions.add(region);
        }
        Http.sendJson(exchange, regions);
    }

    /**
     * The first row is "version" and the catalog's version; every other row is one magid's lessons
     * of one type: magidShiorId, magidShior, language, type, additionlSuffix, masechtIds (comma
     * separated). Each row becomes one &lt;lessons&gt; element with a &lt;lesson/&gt; per masechet.
     * The media of a lesson lie under https://MEDIA_HOST/lessons/&lt;type&gt;/&lt;magidShiorId&gt;/&lt;masechtId&gt;/,
     * named by the app as the daf number padded with additionlSuffix, e.g. 007.mp3.
     */
    private void lessonsCatalog(HttpExchange exchange) throws IOException {
        List<String[]> rows = server.table("lessons_catalog.tsv");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<magidShiors>\n");
        xml.append("  <lessons version=\"").append(escape(rows.get(0)[1])).append("\"/>\n");
        for (String[] row : rows.subList(1, rows.size())) {
            String magidId = row[0];
            String type = row[3];
            xml.append("  <lessons>\n");
            for (String masechtId : row[5].split(",")) {
                masechtId = masechtId.trim();
                String baseUrl = "https://" + StandInServer.MEDIA_HOST + "/lessons/" + type + "/"
                        + magidId + "/" + masechtId + "/";
                xml.append("    <lesson masechtId=\"").append(escape(masechtId))
                        .append("\" magidShior=\"").append(escape(row[1]))
                        .append("\" language=\"").append(escape(row[2]))
                        .append("\" additionlSuffix=\"").append(escape(row[4]))
                        .append("\" audioBaseUrl=\"").append(escape(baseUrl))
                        .append("\" magidShiorId=\"").append(escape(magidId))
                        .append("\" type=\"").append(escape(type))
                        .append("\"/>\n");
            }
            xml.append("  </lessons>\n");
        }
        xml.append("</magidShiors>\n");
        Http.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
