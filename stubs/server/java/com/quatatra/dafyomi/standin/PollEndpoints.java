// Stand-in for the app's servers: the poll of app.studyportal.example, from data/polls.properties.
// - /mobile2/poll.aspx: the current poll, a vote button per option calling fPollVote(<pollId>, <option>);
// - /pollResults.aspx?mobile=1&id=<pollId>: that poll's results; fPollVote opens it with vote=<option>
//   before id, which counts the vote (current poll only; the votes are kept while the server runs).
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class PollEndpoints implements Endpoints {

    private StandInServer server;
    /** Votes per poll id and option (option n at index n - 1), from the data file plus the votes cast. */
    private final Map<String, int[]> votes = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(AppStartEndpoints.APP_HOST, "/mobile2/poll.aspx", null, this::pollPage);
        server.route(AppStartEndpoints.APP_HOST, "/pollResults.aspx", null, this::resultsPage);
    }

    private void pollPage(HttpExchange exchange) throws IOException {
        Properties polls = server.properties("polls.properties");
        String pollId = polls.getProperty("current");
        String[] options = polls.getProperty(pollId + ".options").split("\\|");

        StringBuilder html = page(polls.getProperty(pollId + ".question"));
        html.append("<script>\n")
                .append("function fPollVote(pollId, option) {\n")
                .append("  location.href = '/pollResults.aspx?mobile=1&vote=' + option + '&id=' + pollId;\n")
                .append("}\n")
                .append("</script>\n<ul class=\"pollOptions\">\n");
        for (int i = 0; i < options.length; i++) {
            html.append("<li><button type=\"button\" onclick=\"fPollVote(").append(pollId).append(", ")
                    .append(i + 1).append(")\">").append(escape(options[i])).append("</button></li>\n");
        }
        html.append("</ul>\n</body>\n</html>\n");
        Http.sendHtml(exchange, 200, html.toString());
    }

    private void resultsPage(HttpExchange exchange) throws IOException {
        Properties polls = server.properties("polls.properties");
        Map<String, String> query = Http.query(exchange);
        String pollId = query.getOrDefault("id", "");
        String question = polls.getProperty(pollId + ".question");
        if (question == null) {
            Http.sendHtml(exchange, 404, page("No such poll").append("</body>\n</html>\n").toString());
            return;
        }
        String[] options = polls.getProperty(pollId + ".options").split("\\|");

        int[] counts;
        synchronized (votes) {
            counts = votes.get(pollId);
            if (counts == null) {
                counts = new int[options.length];
                String[] given = polls.getProperty(pollId + ".votes", "").split("\\|");
                for (int i = 0; i < given.length && i < counts.length; i++) {
                    counts[i] = given[i].isEmpty() ? 0 : Integer.parseInt(given[i].trim());
                }
                votes.put(pollId, counts);
            }
            String vote = query.get("vote");
            if (vote != null && pollId.equals(polls.getProperty("current"))) {
                int option = Integer.parseInt(vote);
                if (option >= 1 && option <= counts.length) {
                    counts[option - 1]++;
                }
            }
            counts = counts.clone();
        }

        int total = 0;
        for (int count : counts) {
            total += count;
        }
        StringBuilder html = page(question);
        html.append("<table class=\"pollResults\">\n");
        for (int i = 0; i < options.length; i++) {
            int percent = total == 0 ? 0 : Math.round(counts[i] * 100f / total);
            html.append("<tr><td>").append(escape(options[i])).append("</td><td>").append(counts[i])
                    .append("</td><td>").append(percent).append("%</td></tr>\n");
        }
        html.append("</table>\n<p class=\"pollTotal\">").append(total).append("</p>\n</body>\n</html>\n");
        Http.sendHtml(exchange, 200, html.toString());
    }

    private static StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html dir=\"rtl\">\n<head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body>\n<h1>").append(escape(title))
                .append("</h1>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
