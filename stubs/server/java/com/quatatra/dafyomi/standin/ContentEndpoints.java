// Stand-in for the app's servers: the content library and the page summaries, from the data files
// content_articles.tsv, content_masechtot.tsv, content_categories.tsv, content_publishers.tsv and
// page_summaries.tsv.
// - https://app.daf-yomi.com/mobile/jsonservice.ashx?content=1&massechet=<id>&dafid=<daf>: the items
//   of that page and the items of every page, as ContentItem JSON;
// - https://app.daf-yomi.com/AjaxHandler.ashx?searchlist=1&...: the items found by term (in titles
//   only when titleonly=1), category (9 = all), masechet and amud range (medaf/addaf, amud indexes
//   from daf 2 side a, -1 = open), publisher; by id, newest first when dir=1; a page of pagesize
//   items, as ContentListItem JSON {ct,c,m,d,t,p};
// - https://app.studyportal.example/AjaxHandler.ashx/?allpublishers=1: the publishers as <option>s;
// - http://app.lessons-service.example/mobile/jsonservice.ashx?summary=1&massechet=<id>&dafid=<daf>:
//   {"text","rich"} of that page, both empty for a page without a summary.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ContentEndpoints implements Endpoints {

    private static final String DAF_YOMI_HOST = "app.daf-yomi.com";
    private static final String LESSONS_SERVICE_HOST = "app.lessons-service.example";
    private static final String JSON_SERVICE = "/mobile/jsonservice.ashx";
    /** The search's masechet id for Meilah stands for Meilah and the masechtot after it up to this id. */
    private static final int MEILAH = 318;
    private static final int REST_OF_KODASHIM_LAST = 321;

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "content", this::contentList);
        server.route(DAF_YOMI_HOST, "/AjaxHandler.ashx", "searchlist", this::search);
        server.route(AppStartEndpoints.APP_HOST, "/AjaxHandler.ashx/", "allpublishers", this::publishers);
        server.route(LESSONS_SERVICE_HOST, JSON_SERVICE, "summary", this::summary);
    }

    /** One row of content_articles.tsv. */
    private static final class Article {
        int id;
        int category;
        int masechet;
        int daf;
        boolean amudB;
        String publisher;
        int linkType;
        String link;
        String file1;
        String title;
        String text;

        int amudIndex() {
            return (daf - 2) * 2 + (amudB ? 1 : 0);
        }
    }

    private List<Article> articles() throws IOException {
        List<Article> articles = new ArrayList<>();
        for (String[] row : server.table("content_articles.tsv")) {
            Article article = new Article();
            article.id = Integer.parseInt(row[0]);
            article.category = Integer.parseInt(row[1]);
            article.masechet = Integer.parseInt(row[2]);
            article.daf = Integer.parseInt(row[3]);
            article.amudB = "ב".equals(row[4]);
            article.publisher = row[5];
            article.linkType = Integer.parseInt(row[6]);
            article.link = row[7];
            article.file1 = row[8];
            article.title = row[9];
            article.text = row[10];
            articles.add(article);
        }
        return articles;
    }

    private Map<String, String> names(String file) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String[] row : server.table(file)) {
            names.put(row[0], row[1]);
        }
        return names;
    }

    private void contentList(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        int masechet = intParam(query, "massechet", -1);
        int daf = intParam(query, "dafid", -1);
        Map<String, String> masechtot = names("content_masechtot.tsv");
        Map<String, String> publishers = names("content_publishers.tsv");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Article article : articles()) {
            if (article.masechet != 0 && (article.masechet != masechet || article.daf != daf)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", article.id);
            item.put("category", article.category);
            item.put("massechet", masechtot.getOrDefault(String.valueOf(article.masechet), ""));
            item.put("daf", article.masechet == 0 ? "" : String.valueOf(article.daf));
            item.put("publisher", publishers.getOrDefault(article.publisher, ""));
            item.put("link", article.link.isEmpty() ? null : article.link);
            item.put("link_type", article.linkType);
            item.put("file1", article.file1.isEmpty() ? null : article.file1);
            item.put("title", article.title);
            items.add(item);
        }
        Http.sendJson(exchange, items);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String term = query.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        boolean titleOnly = intParam(query, "titleonly", 0) == 1;
        int category = intParam(query, "category", 9);
        int masechet = intParam(query, "massechet", -1);
        int fromAmud = intParam(query, "medaf", -1);
        int tillAmud = intParam(query, "addaf", -1);
        String publisher = query.getOrDefault("publisher", "");
        int page = Math.max(1, intParam(query, "page", 1));
        int pageSize = Math.max(1, intParam(query, "pagesize", 50));

        List<Article> found = new ArrayList<>();
        for (Article article : articles()) {
            String searched = titleOnly ? article.title : article.title + " " + article.text;
            if (!term.isEmpty() && !searched.toLowerCase(Locale.ROOT).contains(term)) {
                continue;
            }
            if (category != 9 && article.category != category) {
                continue;
            }
            if (!publisher.isEmpty() && !publisher.equals(article.publisher)) {
                continue;
            }
            if (masechet > 0) {
                boolean inMasechet = masechet == MEILAH
                        ? article.masechet >= MEILAH && article.masechet <= REST_OF_KODASHIM_LAST
                        : article.masechet == masechet;
                if (!inMasechet || (fromAmud >= 0 && article.amudIndex() < fromAmud)
                        || (tillAmud >= 0 && article.amudIndex() > tillAmud)) {
                    continue;
                }
            }
            found.add(article);
        }
        boolean newestFirst = "1".equals(query.get("dir"));
        found.sort((a, b) -> newestFirst ? b.id - a.id : a.id - b.id);

        Map<String, String> masechtot = names("content_masechtot.tsv");
        Map<String, String> categories = names("content_categories.tsv");
        Map<String, String> publishers = names("content_publishers.tsv");
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < found.size() && i < page * pageSize; i++) {
            Article article = found.get(i);
            String href = article.linkType == 2 ? "Data/UploadedFiles/" + article.file1
                    : article.linkType == 3 ? "DYItemDetails.aspx?itemId=" + article.id : article.link;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ct", article.category);
            item.put("c", categories.getOrDefault(String.valueOf(article.category), ""));
            item.put("m", masechtot.getOrDefault(String.valueOf(article.masechet), ""));
            item.put("d", article.masechet == 0 ? ""
                    : hebrewNumber(article.daf) + (article.amudB ? " ע\"ב" : " ע\"א"));
            item.put("t", "<a href=\"" + escape(href) + "\">" + escape(article.title) + "</a>");
            item.put("p", "<a href=\"Publisher.aspx?id=" + article.publisher + "\">"
                    + escape(publishers.getOrDefault(article.publisher, "")) + "</a>");
            items.add(item);
        }
        Http.sendJson(exchange, items);
    }

    private void publishers(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder();
        for (String[] row : server.table("content_publishers.tsv")) {
            html.append("<option value=\"").append(escape(row[0])).append("\">").append(escape(row[1]))
                    .append("</option>\n");
        }
        Http.sendHtml(exchange, 200, html.toString());
    }

    private void summary(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String masechet = query.getOrDefault("massechet", "");
        String daf = query.getOrDefault("dafid", "");
        Map<String, String> summary = new LinkedHashMap<>();
        summary.put("text", "");
        summary.put("rich", "");
        for (String[] row : server.table("page_summaries.tsv")) {
            if (row[0].equals(masechet) && row[1].equals(daf)) {
                summary.put("text", row[2]);
                summary.put("rich", row[3]);
            }
        }
        Http.sendJson(exchange, summary);
    }

    private static int intParam(Map<String, String> query, String name, int orElse) {
        try {
            return Integer.parseInt(query.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return orElse;
        }
    }

    /** A daf number in Hebrew letters, e.g. 2 = ב, 15 = טו, 112 = קיב. */
    private static String hebrewNumber(int number) {
        StringBuilder letters = new StringBuilder();
        for (; number >= 100; number -= 100) {
            letters.append('ק');
        }
        if (number == 15 || number == 16) {
            return letters.append(number == 15 ? "טו" : "טז").toString();
        }
        if (number >= 10) {
            letters.append("יכלמנסעפצ".charAt(number / 10 - 1));
        }
        if (number % 10 > 0) {
            letters.append("אבגדהוזחט".charAt(number % 10 - 1));
        }
        return letters.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
