// Stand-in for the app's servers: where daf yomi lessons are given, from data/map_lessons.tsv.
// - https://app.lessons.example/mobile/jsonservice.ashx?lesson=1: every place as MapLesson JSON
//   {id,location,maggid,hour,pratim,city,sregionname,longitude,latitude,address,house_number}.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LessonMapEndpoints implements Endpoints {

    private static final String[] FIELDS = {"id", "location", "maggid", "hour", "pratim", "city",
            "sregionname", "longitude", "latitude", "address", "house_number"};

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("app.lessons.example", "/mobile/jsonservice.ashx", "lesson", this::lessons);
    }

    private void lessons(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> lessons = new ArrayList<>();
        for (String[] row : server.table("map_lessons.tsv")) {
            Map<String, Object> lesson = new LinkedHashMap<>();
            lesson.put(FIELDS[0], Integer.parseInt(row[0]));
            for (int i = 1; i < FIELDS.length; i++) {
                lesson.put(FIELDS[i], row[i]);
            }
            lessons.add(lesson);
        }
        Http.sendJson(exchange, lessons);
    }
}
