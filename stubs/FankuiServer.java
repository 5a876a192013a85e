// Stand-in for the forum's fankui.php feedback page, which can't be had here: keeps posted threads
// in memory. Run: java stubs/FankuiServer.java PORT [WORD...] (a WORD in subject or message: held)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class FankuiServer {
    public static void main(String[] args) throws Exception {
        List<String> words = Arrays.asList(args).subList(1, args.length);
        List<Map<String, String>> threads = new ArrayList<>();
        int[] posts = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/fankui.php", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String subject = form.getOrDefault("subject", ""), message = form.getOrDefault("message", "");
            String answer = "0";
            if (subject.isEmpty() || message.isEmpty()) answer = "-1";
            else {
                threads.add(form);
                for (String word : words)
                    if (subject.contains(word) || message.contains(word)) answer = "1";
            }
            System.out.println("post " + ++posts[0] + " " + form.toString().replace("\r", "\\r").replace("\n", "\\n") + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("fankui.php stand-in on http://127.0.0.1:" + args[0] + "/fankui.php");
    }
}
