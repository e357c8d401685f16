/*
 * Stand-in for the resource server of DSC (006) and print-comp (018): a loopback HTTP server over a folder.
 *
 * The folder is built from a source tree (stubs/resource-server): every directory named *.zip or *.jar is
 * packed into a file of that name, other files are copied, then the md5 attributes of the file elements of
 * desc.xml and of the schema elements of schemas.xml are filled in from the files they name, in the same folder.
 *
 *   java -cp "target/classes:target/lib/*" standin.resource.ResourceServer stubs/resource-server target/resource-server [port]
 *
 * builds the folder and, with a port, serves it on 127.0.0.1 until stopped. DSC then takes
 * --base-url=http://127.0.0.1:PORT/composants/remat, print-comp --resources-base-url=http://127.0.0.1:PORT/composants/remat.
 */
package standin.resource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Serializer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public final class ResourceServer {

    private ResourceServer() {
    }

    /** Builds the served folder {@code target} (emptied first) from {@code source}. */
    public static void build(Path source, Path target) throws Exception {
        if (Files.exists(target)) {
            FileUtils.deleteDirectory(target.toFile());
        }
        copyOrPack(source, target);
        List<Path> xmls = new ArrayList<>();
        try (Stream<Path> s = Files.walk(target)) {
            s.filter(p -> p.getFileName().toString().matches("desc\\.xml|schemas\\.xml")).forEach(xmls::add);
        }
        for (Path xml : xmls) {
            fillMd5(xml);
        }
    }

    private static void copyOrPack(Path src, Path dst) throws IOException {
        String name = src.getFileName().toString();
        if (Files.isDirectory(src) && (name.endsWith(".zip") || name.endsWith(".jar"))) {
            pack(src, dst);
        } else if (Files.isDirectory(src)) {
            Files.createDirectories(dst);
            try (Stream<Path> children = Files.list(src)) {
                for (Path child : (Iterable<Path>) children.sorted()::iterator) {
                    copyOrPack(child, dst.resolve(child.getFileName().toString()));
                }
            }
        } else {
            Files.copy(src, dst);
        }
    }

    private static void pack(Path dir, Path zipFile) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            s.filter(Files::isRegularFile).sorted(Comparator.naturalOrder()).forEach(files::add);
        }
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (Path f : files) {
                ZipEntry ze = new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/'));
                ze.setTime(0L);
                zos.putNextEntry(ze);
                Files.copy(f, zos);
                zos.closeEntry();
            }
        }
    }

    private static void fillMd5(Path xml) throws Exception {
        Document doc = new Builder().build(xml.toFile());
        Nodes files = doc.query("/desc/*/file[@name] | /schemas/schema[@file]");
        for (int i = 0; i < files.size(); i++) {
            Element file = (Element) files.get(i);
            String name = file.getAttributeValue("name") != null ? file.getAttributeValue("name")
                    : file.getAttributeValue("file");
            file.addAttribute(new nu.xom.Attribute("md5",
                    DigestUtils.md5Hex(Files.readAllBytes(xml.resolveSibling(name)))));
        }
        try (OutputStream os = Files.newOutputStream(xml)) {
            new Serializer(os, "UTF-8").write(doc);
        }
    }

    /** Serves {@code root} on 127.0.0.1 ({@code port} 0: any free port). GET only; 404 when absent. */
    public static HttpServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                Path f = base.resolve(URI.create(exchange.getRequestURI().getRawPath()).getPath().substring(1)).normalize();
                if ("GET".equals(exchange.getRequestMethod()) && f.startsWith(base) && Files.isRegularFile(f)) {
                    byte[] body = Files.readAllBytes(f);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** {@code http://127.0.0.1:PORT} of a started server. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ResourceServer <source-dir> <target-dir> [port]");
            System.exit(1);
        }
        Path target = Paths.get(args[1]);
        build(Paths.get(args[0]), target);
        System.out.println("Resource folder built: " + target.toAbsolutePath());
        if (args.length > 2) {
            HttpServer server = start(target, Integer.parseInt(args[2]));
            System.out.println("Serving " + target.toAbsolutePath() + " on " + url(server) + " (Ctrl-C to stop)");
        }
    }
}
