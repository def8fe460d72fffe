// Stand-in for the app's servers: the files that point the app's host names at the stand-in server.
// - the hosts file the JVM reads for every name lookup (-Djdk.net.hosts.file): localhost, this
//   machine's name, every host named in the app's sources and the stand-in's media host, all at
//   127.0.0.1;
// - a self-signed certificate for all those names (made with the JDK's keytool): the server's key
//   store, and the trust store the JVM trusts it through (-Djavax.net.ssl.trustStore).
// They are written under the directory of the system property standin.dir (default target/standin);
// the certificate is made again when it is missing or the list of hosts changed.
package com.quatatra.dafyomi.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class StandInFiles {

    private static final Pattern URL_HOST = Pattern.compile("https?://([a-zA-Z0-9.-]+)");

    final Path keyStore;
    final String password;

    private StandInFiles(Path keyStore, String password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    static StandInFiles prepare() throws Exception {
        Path dir = Paths.get(System.getProperty("standin.dir", "target/standin"));
        Path hostsFile = Paths.get(System.getProperty("jdk.net.hosts.file", dir.resolve("hosts").toString()));
        Path trustStore = Paths.get(System.getProperty("javax.net.ssl.trustStore",
                dir.resolve("truststore.p12").toString()));
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "standin");
        Path keyStore = dir.resolve("standin.p12");
        Files.createDirectories(dir);

        List<String> hosts = hostNames();
        StringBuilder hostsText = new StringBuilder();
        for (String host : hosts) {
            hostsText.append("127.0.0.1 ").append(host).append('\n');
        }
        String oldHostsText = Files.exists(hostsFile)
                ? new String(Files.readAllBytes(hostsFile), StandardCharsets.UTF_8) : null;

        if (!hostsText.toString().equals(oldHostsText)
                || !Files.exists(keyStore) || !Files.exists(trustStore)) {
            makeCertificate(dir, keyStore, trustStore, password, hosts);
        }
        if (hostsFile.getParent() != null) {
            Files.createDirectories(hostsFile.getParent());
        }
        Files.write(hostsFile, hostsText.toString().getBytes(StandardCharsets.UTF_8));
        return new StandInFiles(keyStore, password);
    }

    /**
     * localhost, this machine's name, the stand-in's media host and every host named in a URL in
     * the app's sources (system property standin.sources, default src/main/java).
     */
    private static List<String> hostNames() throws IOException {
        TreeSet<String> hosts = new TreeSet<>();
        hosts.add(StandInServer.MEDIA_HOST);
        Path sources = Paths.get(System.getProperty("standin.sources", "src/main/java"));
        if (Files.isDirectory(sources)) {
            try (Stream<Path> files = Files.walk(sources)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    Matcher matcher = URL_HOST.matcher(
                            new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (matcher.find()) {
                        hosts.add(matcher.group(1).toLowerCase());
                    }
                }
            }
        }
        List<String> names = new ArrayList<>();
        names.add("localhost");
        Path hostnameFile = Paths.get("/proc/sys/kernel/hostname");
        if (Files.exists(hostnameFile)) {
            String hostname = new String(Files.readAllBytes(hostnameFile), StandardCharsets.UTF_8).trim();
            if (!hostname.isEmpty() && !hosts.contains(hostname) && !hostname.equals("localhost")) {
                names.add(hostname);
            }
        }
        names.addAll(hosts);
        return names;
    }

    private static void makeCertificate(Path dir, Path keyStore, Path trustStore, String password,
                                        List<String> hosts) throws Exception {
        Path certificate = dir.resolve("standin.crt");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(certificate);

        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) {
            san.append("dns:").append(host).append(',');
        }
        san.append("ip:127.0.0.1");

        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand-in server", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(),
                "-storepass", password, "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", password);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }
}
