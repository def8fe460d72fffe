// Stand-in for the app's servers: the havruta (study partner) board of
// https://app.daf-yomi.com/mobile/jsonservice.ashx?board=1&chofshi=<text>&city=<cityId>&ezor=<regionId>&page=<n>&pagesize=<n>:
// the notices of data/havruta_notices.tsv, newest first, those holding the free text (in the name or
// the text), of the city and of the region asked (empty: any), one page, as
// [{ID,dPubDate,sFullName,CityId,sEmail,stext,sDellPass,sCityName,sRegionName}]; city and region names
// from the cities and regions the stand-in serves (data/cities.tsv, data/regions.tsv).
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HavrutaEndpoints implements Endpoints {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(ForumEndpoints.DAF_YOMI_HOST, "/mobile/jsonservice.ashx", "board", this::board);
    }

    private void board(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String text = query.getOrDefault("chofshi", "").trim().toLowerCase(Locale.ROOT);
        String city = query.getOrDefault("city", "").trim();
        String region = query.getOrDefault("ezor", "").trim();
        int page = Math.max(1, number(query.get("page"), 1));
        int pageSize = Math.max(1, number(query.get("pagesize"), 10));

        Map<String, String[]> cities = new HashMap<>();
        for (String[] row : server.table("cities.tsv")) {
            cities.put(row[0], row);
        }
        Map<String, String> regions = new HashMap<>();
        for (String[] row : server.table("regions.tsv")) {
            regions.put(row[0], row[1]);
        }

        List<String[]> found = new ArrayList<>();
        for (String[] row : server.table("havruta_notices.tsv")) {
            String[] noticeCity = cities.get(row[3]);
            String noticeRegion = noticeCity == null ? "" : noticeCity[2];
            boolean matches = (text.isEmpty() || (row[2] + " " + row[5]).toLowerCase(Locale.ROOT).contains(text))
                    && (city.isEmpty() || city.equals(row[3]))
                    && (region.isEmpty() || region.equals(noticeRegion));
            if (matches) {
                found.add(row);
            }
        }
        // newest first; the dates sort as text
        found.sort((a, b) -> b[1].compareTo(a[1]));

        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < found.size() && i < page * pageSize; i++) {
            String[] row = found.get(i);
            String[] noticeCity = cities.get(row[3]);
            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("ID", Integer.parseInt(row[0]));
            notice.put("dPubDate", row[1]);
            notice.put("sFullName", row[2]);
            notice.put("CityId", Integer.parseInt(row[3]));
            notice.put("sEmail", row[4]);
            notice.put("stext", row[5]);
            notice.put("sDellPass", row[6]);
            notice.put("sCityName", noticeCity == null ? "" : noticeCity[1]);
            notice.put("sRegionName", noticeCity == null ? "" : regions.getOrDefault(noticeCity[2], ""));
            answer.add(notice);
        }
        Http.sendJson(exchange, answer);
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
