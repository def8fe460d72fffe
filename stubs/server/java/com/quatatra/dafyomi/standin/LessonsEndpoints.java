// Stand-in for the app's servers: the lessons service and the lesson media host.
// - http://app.lessons-service.example/AjaxHandler.ashx?medialist=1&massechet=<id + 282>&medaf=<daf>&addaf=<daf>&maggid=<id>...:
//   the lessons of data/lessons_catalog.tsv for that masechet, daf range and magid (the service's own
//   magid id, column 7 of the catalog), as a JSON array of {id,ma,fe,le,p,dur,ss}, dur in seconds;
// - https://MEDIA_HOST/lessons/<type>/<magidShiorId>/<masechtId>/<padded daf>.mp3|mp4 (GET and HEAD):
//   a lesson the catalog has, as a body of silent MPEG audio frames lasting the lesson's duration
//   (1000 bytes a second) with its Content-Length; a lesson the catalog lacks, or whose file
//   data/lessons_media_missing.tsv lists, is not found.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LessonsEndpoints implements Endpoints {

    private static final String SERVICE_HOST = "app.lessons-service.example";
    private static final int SERVER_MASECHET_OFFSET = 282;
    private static final Pattern MEDIA_PATH =
            Pattern.compile("/lessons/(audio|video)/(\\d+)/(\\d+)/(\\d+)\\.(mp3|mp4)");

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(SERVICE_HOST, "/AjaxHandler.ashx", "medialist", this::mediaList);
        server.route(StandInServer.MEDIA_HOST, "/lessons/", null, this::media);
    }

    /** The catalog rows (without the version row) that teach the masechet. */
    private List<String[]> catalogRows() throws IOException {
        List<String[]> rows = server.table("lessons_catalog.tsv");
        return rows.subList(1, rows.size());
    }

    private static boolean teaches(String[] row, int masechtId) {
        for (String id : row[5].split(",")) {
            if (id.trim().equals(String.valueOf(masechtId))) {
                return true;
            }
        }
        return false;
    }

    private static String serverMagidId(String[] row) {
        return row.length > 6 && !row[6].isEmpty() ? row[6] : row[0];
    }

    /** A lesson's length in seconds, between 25 and 50 minutes, worked out from what it is. */
    static int durationSeconds(int magidId, int masechtId, int daf) {
        return 1500 + (masechtId * 131 + daf * 17 + magidId * 7) % 1500;
    }

    private void mediaList(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        int masechtId = Integer.parseInt(query.get("massechet")) - SERVER_MASECHET_OFFSET;
        int fromDaf = Integer.parseInt(query.get("medaf"));
        int toDaf = Integer.parseInt(query.get("addaf"));
        String magid = query.getOrDefault("maggid", "");
        List<Map<String, Object>> items = new ArrayList<>();
        for (String[] row : catalogRows()) {
            if (!teaches(row, masechtId) || (!magid.isEmpty() && !serverMagidId(row).equals(magid))) {
                continue;
            }
            int magidId = Integer.parseInt(row[0]);
            String[] names = row[1].split(" ");
            for (int daf = fromDaf; daf <= toDaf; daf++) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", magidId * 100000 + masechtId * 1000 + daf);
                item.put("ma", row[1]);
                item.put("fe", names[0]);
                item.put("le", names[names.length - 1]);
                item.put("p", daf);
                item.put("dur", durationSeconds(magidId, masechtId, daf));
                item.put("ss", row[3].equals("video") ? "וידאו" : "שמע");
                items.add(item);
            }
        }
        Http.sendJson(exchange, items);
    }

    /** The daf number as the app writes it in a file name with the lesson's additionlSuffix. */
    private static String paddedDaf(int daf, String suffix) {
        if (daf < 10) {
            return suffix + daf;
        }
        return (daf < 100 && suffix.equals("00") ? "0" : "") + daf;
    }

    private boolean missing(Matcher m) throws IOException {
        for (String[] row : server.table("lessons_media_missing.tsv")) {
            if (row[0].equals(m.group(2)) && row[1].equals(m.group(1)) && row[2].equals(m.group(3))
                    && Integer.parseInt(row[3]) == Integer.parseInt(m.group(4))) {
                return true;
            }
        }
        return false;
    }

    private void media(HttpExchange exchange) throws IOException {
        Matcher m = MEDIA_PATH.matcher(exchange.getRequestURI().getPath());
        if (m.matches() && m.group(1).equals(m.group(5).equals("mp3") ? "audio" : "video") && !missing(m)) {
            int magidId = Integer.parseInt(m.group(2));
            int masechtId = Integer.parseInt(m.group(3));
            int daf = Integer.parseInt(m.group(4));
            for (String[] row : catalogRows()) {
                if (row[0].equals(m.group(2)) && row[3].equals(m.group(1)) && teaches(row, masechtId)
                        && daf >= 2 && m.group(4).equals(paddedDaf(daf, row[4]))) {
                    String type = m.group(5).equals("mp3") ? "audio/mpeg" : "video/mp4";
                    Http.send(exchange, 200, type, silentFrames(durationSeconds(magidId, masechtId, daf)));
                    return;
                }
            }
        }
        Http.notFound(exchange);
    }

    /** MPEG-2 layer III frames, 8 kbit/s mono at 16 kHz: 36 bytes and 36 ms each, all silence. */
    private static byte[] silentFrames(int seconds) {
        byte[] body = new byte[seconds * 1000];
        for (int at = 0; at + 36 <= body.length; at += 36) {
            body[at] = (byte) 0xFF;
            body[at + 1] = (byte) 0xF3;
            body[at + 2] = (byte) 0x18;
            body[at + 3] = (byte) 0xC4;
        }
        return body;
    }
}
