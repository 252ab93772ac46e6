package backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the app's web backend: reads the multipart/form-data bodies the app posts
 * (httpmime, BROWSER_COMPATIBLE mode). Text parts become fields, parts with a file name become
 * files. Bytes are kept one to one by reading the body as ISO-8859-1.
 */
class Multipart {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    Multipart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b == -1)
            return;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int pos = all.indexOf(boundary);
        while (pos != -1) {
            int start = pos + boundary.length();
            int next = all.indexOf("\r\n" + boundary, start);
            if (next == -1 || all.startsWith("--", start))
                break;
            String part = all.substring(start + 2, next);
            int sep = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, sep);
            String value = part.substring(sep + 4);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null)
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else if (name != null)
                fields.put(name, value);
            pos = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i == -1)
            i = headers.indexOf(";" + key + "=\"");
        if (i == -1)
            return null;
        i += key.length() + 3;
        return headers.substring(i, headers.indexOf('"', i));
    }
}
