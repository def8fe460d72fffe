// Stand-in for the app's servers: the Shas pages, from data/shas_*.tsv.
// - http://app.daf-yomi.com/DafYomi_Page.aspx?vt=<vt>&id=<pageId>: the page's Talmud, Rashi and Tosfot
//   texts of that text type (2 plain, 3 dotted, 4 deficient), in the page's .clsContainer blocks;
// - https://app.daf-yomi.com/DafYomi_Page_Search.aspx?text=..&source=..[&massechet=..&medaf=..&addaf=..]&page=..:
//   the plain page texts holding the phrase in the asked source (0 all, 1 Talmud, 2 Rashi, 3 Tosfot)
//   and range (amud index + 3), one result row per page and source, PAGE_SIZE rows a page, with paging;
// - http://app.talmudpages.example/Data/UploadedFiles/DY_Page/<pageId>.pdf and
//   http://files.pages-host.example/files/app/chavruta/<pageId>.pdf: a one-page PDF made for a page of
//   data/shas_pages.tsv;
// - https://www.sefaria.org.il/api/texts/<ref>: {"ref","he","text"} of data/shas_sefaria.tsv, and
//   https://www.sefaria.org.il/api/v2/index/Jerusalem_Talmud_Shekalim: its "Daf Yomi" refs by amud.
// A page or ref the data lacks gets 404.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ShasEndpoints implements Endpoints {

    static final String DAF_YOMI_HOST = "app.daf-yomi.com";
    private static final String SEFARIA_HOST = "www.sefaria.org.il";
    private static final int PLAIN_TEXT = 2;
    private static final int PAGE_SIZE = 3;
    private static final String[] SOURCE_NAMES = {"גמרא", "רש\"י", "תוספות"};

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(DAF_YOMI_HOST, "/DafYomi_Page.aspx", null, this::page);
        server.route(DAF_YOMI_HOST, "/DafYomi_Page_Search.aspx", null, this::search);
        server.route("app.talmudpages.example", "/Data/UploadedFiles/DY_Page/", null,
                exchange -> pdf(exchange, 595, 842));
        server.route("files.pages-host.example", "/files/app/chavruta/", null,
                exchange -> pdf(exchange, 612, 792));
        server.route(SEFARIA_HOST, "/api/v2/index/Jerusalem_Talmud_Shekalim", null, this::shekalimIndex);
        server.route(SEFARIA_HOST, "/api/texts/", null, this::sefariaText);
    }

    /** The row of shas_pages.tsv for a page id and text type, or null. */
    private String[] pageRow(String pageId, int textType) throws IOException {
        for (String[] row : server.table("shas_pages.tsv")) {
            if (row[0].equals(pageId) && Integer.parseInt(row[1]) == textType) {
                return row;
            }
        }
        return null;
    }

    private void page(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String[] row = pageRow(query.getOrDefault("id", ""), Integer.parseInt(query.getOrDefault("vt", "0")));
        if (row == null) {
            Http.sendHtml(exchange, 404, "<html><body><h1>הדף לא נמצא</h1></body></html>");
            return;
        }
        String talmud = escape(row[2]).replaceAll("\\[([^\\]]*)\\]", "<strong>$1</strong>");
        String html = "<!DOCTYPE html>\n<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body>\n"
                + container("ContentPlaceHolderMain_hdrText", "גמרא", talmud)
                + container("ContentPlaceHolderMain_oRashiTitle", "רש\"י", escape(row[3]))
                + container("ContentPlaceHolderMain_oTosfotTitle", "תוספות", escape(row[4]))
                + "</body></html>\n";
        Http.sendHtml(exchange, 200, html);
    }

    private static String container(String titleId, String title, String body) {
        return "<div class=\"clsContainer\"><h3 id=\"" + titleId + "\">" + title + "</h3>"
                + "<div class=\"clsBody\">" + body + "</div></div>\n";
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String phrase = query.getOrDefault("text", "");
        int source = Integer.parseInt(query.getOrDefault("source", "0"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));

        // The asked range as global page ids: the whole Shas, or the masechet's amudim medaf-3..addaf-3
        int fromId = 1;
        int toId = Integer.MAX_VALUE;
        if (query.containsKey("massechet")) {
            String[] masechet = masechetBySearchId(query.get("massechet"));
            if (masechet == null) {
                toId = 0;
            } else {
                int first = Integer.parseInt(masechet[2]);
                fromId = first + Integer.parseInt(query.get("medaf")) - 3;
                toId = first + Integer.parseInt(query.get("addaf")) - 3;
            }
        }

        List<String> rows = new ArrayList<>();
        for (String[] row : server.table("shas_pages.tsv")) {
            int pageId = Integer.parseInt(row[0]);
            if (Integer.parseInt(row[1]) != PLAIN_TEXT || pageId < fromId || pageId > toId) {
                continue;
            }
            for (int s = 1; s <= 3; s++) {
                String text = row[1 + s].replaceAll("[\\[\\]]", "");
                int at = text.indexOf(phrase);
                if ((source < 1 || source > 3 || source == s) && !phrase.isEmpty() && at >= 0) {
                    String quote = text.substring(Math.max(0, at - 20),
                            Math.min(text.length(), at + phrase.length() + 20));
                    rows.add("<tr><td class=\"largeCell\">" + escape(title(pageId)) + "</td>"
                            + "<td id=\"ContentPlaceHolderMain_lsvData_tdSource_" + rows.size() + "\">"
                            + escape(SOURCE_NAMES[s - 1]) + "</td>"
                            + "<td class=\"noBorder\"><a href=\"DafYomi_Page.aspx?id=" + pageId + "&vt=2\">"
                            + escape(quote) + "</a></td></tr>\n");
                }
            }
        }

        StringBuilder html = new StringBuilder(
                "<!DOCTYPE html>\n<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body>\n");
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (pages == 0) {
            html.append("<p>לא נמצאו תוצאות</p>\n");
        } else {
            html.append("<table id=\"ContentPlaceHolderMain_lsvData_tblData\">\n")
                    .append("<tr><th>דף</th><th>מקור</th><th>ציטוט</th></tr>\n");
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < rows.size() && i < page * PAGE_SIZE; i++) {
                html.append(rows.get(i));
            }
            html.append("</table>\n<div id=\"ContentPlaceHolderMain_divPaging\"><select>\n");
            for (int p = 1; p <= pages; p++) {
                html.append("<option value=\"").append(p).append('"').append(p == page ? " selected" : "")
                        .append('>').append(p).append("</option>\n");
            }
            html.append("</select></div>\n");
        }
        Http.sendHtml(exchange, 200, html.append("</body></html>\n").toString());
    }

    private String[] masechetBySearchId(String searchId) throws IOException {
        for (String[] row : server.table("shas_masechtot.tsv")) {
            if (row[0].equals(searchId)) {
                return row;
            }
        }
        return null;
    }

    /** "<masechet> <daf in letters> ע"א|ע"ב" of a global page id. */
    private String title(int pageId) throws IOException {
        for (String[] row : server.table("shas_masechtot.tsv")) {
            int offset = pageId - Integer.parseInt(row[2]);
            if (offset >= 0 && offset < Integer.parseInt(row[3])) {
                return row[1] + " " + hebrewNumber(offset / 2 + 2) + " " + (offset % 2 == 0 ? "ע\"א" : "ע\"ב");
            }
        }
        return String.valueOf(pageId);
    }

    static String hebrewNumber(int number) {
        String[] hundreds = {"", "ק", "ר", "ש", "ת"};
        String[] tens = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
        String[] units = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};
        int rest = number % 100;
        String tail = rest == 15 ? "טו" : rest == 16 ? "טז" : tens[rest / 10] + units[rest % 10];
        return hundreds[number / 100] + tail;
    }

    /** A one-page PDF of the given size whose page shows the page id; 404 for a page the data lacks. */
    private void pdf(HttpExchange exchange, int width, int height) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String pageId = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.pdf$", "");
        if (pageRow(pageId, PLAIN_TEXT) == null) {
            Http.notFound(exchange);
            return;
        }
        String content = "BT /F1 36 Tf 72 " + (height - 108) + " Td (Page " + pageId + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                        + " /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        Http.send(exchange, 200, "application/pdf", out.toByteArray());
    }

    private void sefariaText(HttpExchange exchange) throws IOException {
        String ref = exchange.getRequestURI().getPath().substring("/api/texts/".length());
        for (String[] row : server.table("shas_sefaria.tsv")) {
            if (row[0].equals(ref)) {
                // The answer holds only ref, he and text, unlike Sefaria's texts API, which also
                // sends other fields such as heRef, the book's title and its versions.
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("ref", ref);
                answer.put("he", segments(row[1]));
                answer.put("text", segments(row.length > 2 ? row[2] : ""));
                Http.sendJson(exchange, answer);
                return;
            }
        }
        Http.send(exchange, 404, "application/json; charset=utf-8",
                "{\"error\": \"Could not find text for " + ref + "\"}");
    }

    /** Segments split by " || "; groups split by " ## " make nested arrays. */
    private static Object segments(String field) {
        if (field.isEmpty()) {
            return new ArrayList<>();
        }
        if (!field.contains(" ## ")) {
            return Arrays.asList(field.split(" \\|\\| "));
        }
        List<Object> groups = new ArrayList<>();
        for (String group : field.split(" ## ")) {
            groups.add(Arrays.asList(group.split(" \\|\\| ")));
        }
        return groups;
    }

    private void shekalimIndex(HttpExchange exchange) throws IOException {
        List<String[]> rows = server.table("shas_shekalim_map.tsv");
        String[] refs = new String[0];
        for (String[] row : rows) {
            int index = (Integer.parseInt(row[0]) - 2) * 2 + ("b".equals(row[1]) ? 1 : 0);
            if (index >= refs.length) {
                refs = Arrays.copyOf(refs, index + 1);
            }
            refs[index] = row[2];
        }
        Map<String, Object> dafYomi = new LinkedHashMap<>();
        dafYomi.put("nodeType", "ArrayMapNode");
        dafYomi.put("refs", refs);
        // The index answer holds only title, heTitle and alts, unlike Sefaria's v2 index API,
        // which also sends the book's categories and schema.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("title", "Jerusalem Talmud Shekalim");
        answer.put("heTitle", "תלמוד ירושלמי שקלים");
        answer.put("alts", Map.of("Daf Yomi", dafYomi));
        Http.sendJson(exchange, answer);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
