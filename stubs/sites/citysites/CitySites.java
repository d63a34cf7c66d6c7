/*
 * Stand-in for the eleven city parking-fee sites, which can't be reached from here. One small
 * HTTP server on 127.0.0.1 at the port that the JVM's proxy settings (http.proxyPort,
 * https.proxyPort) name, so the scrapers keep their own addresses. It answers a proxy's CONNECT
 * by ending TLS itself with a throw-away certificate made by the JDK's keytool, which it has the
 * JVM trust. Each site serves its form (hidden fields and a session cookie) on GET, and on POST
 * renders the bills that it holds for the plate (and vehicle, where the site asks for one) in
 * the layout that the app's scraper for that city reads. The bills come from a data file.
 */
package citysites;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class CitySites
{
    /** With its name, the value of each hidden form field that a site hands out and wants back. */
    private static final String STATE = "citysites-state";
    private static final char[] PASSWORD = "citysites".toCharArray();
    private static final TimeZone TAIPEI = TimeZone.getTimeZone("Asia/Taipei");

    /** One site: its form's plate field, its vehicle field with the car's code, its hidden fields. */
    private static final class Site
    {
        final String city, plateField, vehicleField, carCode;
        final String[] hidden;

        Site(String city, String plateField, String vehicleField, String carCode, String... hidden)
        {
            this.city = city;
            this.plateField = plateField;
            this.vehicleField = vehicleField;
            this.carCode = carCode;
            this.hidden = hidden;
        }
    }

    private static final Map<String, Site> SITES = new HashMap<>();

    static
    {
        String cph = "ctl00$ContentPlaceHolder1$";
        String xinbei = "ctl00$Desktopthreepanes1$ThreePanes$ctl13$";
        site("parkingfee.pma.gov.tw", new Site("Taipei", "CarID", "CarType", "C"));
        site("ebill.ba.org.tw", new Site("XinBei", xinbei + "CarNo", xinbei + "VehicleType", "1",
                "__VIEWSTATE", "__VIEWSTATEGENERATOR"));
        site("epark.tycg.gov.tw", new Site("TaoYuan", cph + "TextBox2", cph + "DropDownList3", "1",
                "__VIEWSTATE", "__EVENTVALIDATION"));
        site("www2.ecom.com.tw", new Site("ZhuBei", cph + "TextBox2", null, null,
                "__PREVIOUSPAGE", "__VIEWSTATE", "__EVENTVALIDATION"));
        // Hsinchu takes the plate in two fields, split at its hyphen.
        site("hispark.hccg.gov.tw", new Site("XinZhu", "txtCc", null, null, "__VIEWSTATE", "__VIEWSTATEGENERATOR"));
        site("tcparking.taichung.gov.tw", new Site("Taizhong", cph + "car_no", cph + "CarType", "C",
                "__VIEWSTATE", "__EVENTVALIDATION"));
        site("61.221.240.67", new Site("JiaYi", "TextBox1", null, null, "__VIEWSTATE", "__EVENTVALIDATION"));
        site("citypark.tainan.gov.tw", new Site("TaizNan", cph + "TextCarNo", cph + "radCType", "0",
                "__VIEWSTATE", "__VIEWSTATEGENERATOR", "__PREVIOUSPAGE", "__EVENTVALIDATION"));
        site("kpp.tbkc.gov.tw", new Site("Kaohsiung", "car_no", "car_tp", "C"));
        site("61.67.90.146", new Site("PingDong", "CNo", null, null));
        site("www.ilcpb-tpb.gov.tw", new Site("YiLan", "plt_no", "op", "1"));
    }

    private static void site(String host, Site site)
    {
        SITES.put(host, site);
    }

    /** A bill that a site holds; due is null where the site shows none, table is Taipei's. */
    private static final class Bill
    {
        String city, plate, serial, fee, table;
        boolean scooter;
        Date start, due;
    }

    private static final List<Bill> BILLS = new ArrayList<>();
    private static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
    private static ServerSocket server;
    private static SSLContext tls;

    private CitySites()
    {
    }

    /**
     * Loads the bills, one a line with tab-separated city (as the app's Location names it), plate,
     * car or scooter, serial, fee as the site shows it, start (yyyy-MM-dd HH:mm), due (yyyy-MM-dd,
     * or - where the site shows none) and, for Taipei, its table (0, 3 or 1); then listens.
     */
    public static synchronized void start(File data) throws Exception
    {
        stop();
        BILLS.clear();
        DOWN.clear();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
        {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Bill bill = new Bill();
            bill.city = f[0];
            bill.plate = f[1];
            bill.scooter = f[2].equals("scooter");
            bill.serial = f[3];
            bill.fee = f[4];
            bill.start = format("yyyy-MM-dd HH:mm").parse(f[5]);
            bill.due = f[6].equals("-") ? null : format("yyyy-MM-dd").parse(f[6]);
            bill.table = f.length > 7 ? f[7] : null;
            BILLS.add(bill);
        }
        if (tls == null) tls = makeTls();
        final ServerSocket listening = new ServerSocket(Integer.getInteger("http.proxyPort"), 50,
                InetAddress.getByName("127.0.0.1"));
        server = listening;
        Thread accept = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!listening.isClosed())
                {
                    try
                    {
                        final Socket socket = listening.accept();
                        Thread serve = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                serve(socket);
                            }
                        });
                        serve.setDaemon(true);
                        serve.start();
                    }
                    catch (IOException e)
                    {
                        // closed by stop()
                    }
                }
            }
        }, "citysites");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized void stop() throws IOException
    {
        if (server != null) server.close();
        server = null;
    }

    /** A site that is down answers every request with HTTP 503. */
    public static void setDown(String city, boolean down)
    {
        if (down) DOWN.add(city);
        else DOWN.remove(city);
    }

    private static SSLContext makeTls() throws Exception
    {
        File store = File.createTempFile("citysites", ".p12");
        store.delete();
        store.deleteOnExit();
        String pass = new String(PASSWORD);
        // Every CONNECT host gets this one certificate, which names only one host. A real HTTPS
        // site presents a certificate for its own host name.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=ebill.ba.org.tw", "-ext", "SAN=dns:ebill.ba.org.tw", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keys.load(in, PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("site", keys.getCertificate("site"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private static final class Request
    {
        String method, target, body;
    }

    private static Request read(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) != -1)
        {
            head.write(b);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] first = lines[0].split(" ");
        Request request = new Request();
        request.method = first[0];
        request.target = first[1];
        int length = 0;
        for (String line : lines)
        {
            // Only Content-Length sizes the body here, so a chunked request is read with an empty
            // body. An HTTP/1.1 server must accept chunked transfer coding.
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; )
        {
            int got = in.read(body, n, length - n);
            if (got < 0) throw new IOException("body cut short");
            n += got;
        }
        request.body = new String(body, StandardCharsets.UTF_8);
        return request;
    }

    private static void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            Request request = read(new BufferedInputStream(s.getInputStream()));
            if (request.method.equals("CONNECT"))
            {
                String host = request.target.substring(0, request.target.lastIndexOf(':'));
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true))
                {
                    secure.setUseClientMode(false);
                    answer(secure.getOutputStream(), host, read(new BufferedInputStream(secure.getInputStream())));
                }
            }
            else
            {
                answer(s.getOutputStream(), URI.create(request.target).getHost(), request);
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    private static void answer(OutputStream out, String host, Request request) throws IOException
    {
        Site site = SITES.get(host);
        if (site == null)
        {
            respond(out, "404 Not Found", "", "no such site");
        }
        else if (DOWN.contains(site.city))
        {
            respond(out, "503 Service Unavailable", "", "down");
        }
        else if (request.method.equals("GET"))
        {
            StringBuilder form = new StringBuilder("<html><body><form method=\"post\">");
            for (String field : site.hidden)
            {
                form.append("<input type=\"hidden\" name=\"").append(field).append("\" id=\"").append(field)
                        .append("\" value=\"").append(STATE + field).append("\">");
            }
            respond(out, "200 OK", "Set-Cookie: ASP.NET_SessionId=" + UUID.randomUUID() + "; path=/\r\n",
                    form.append("</form></body></html>").toString());
        }
        else
        {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.body.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            for (String field : site.hidden)
            {
                // Each hidden value is a fixed string built from the field's name, and only
                // equality is checked. Real ASP.NET pages put encoded page state in __VIEWSTATE
                // and __EVENTVALIDATION.
                if (!(STATE + field).equals(form.get(field)))
                {
                    respond(out, "400 Bad Request", "", "the form's state is missing");
                    return;
                }
            }
            String plate = site.city.equals("XinZhu")
                    ? form.get("txtCc") + "-" + form.get("txtDd") : form.get(site.plateField);
            boolean scooter = site.vehicleField != null && !site.carCode.equals(form.get(site.vehicleField));
            List<Bill> found = new ArrayList<>();
            for (Bill bill : BILLS)
            {
                if (bill.city.equals(site.city) && bill.plate.equalsIgnoreCase(plate)
                        && (site.vehicleField == null || bill.scooter == scooter)) found.add(bill);
            }
            respond(out, "200 OK", "", "<html><body>" + render(site.city, found) + "</body></html>");
        }
    }

    private static void respond(OutputStream out, String status, String headers, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** A pattern in Taipei's zone and the sites' language (AM/PM as 上午/下午). */
    private static SimpleDateFormat format(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.TAIWAN);
        format.setTimeZone(TAIPEI);
        return format;
    }

    private static String f(Date date, String pattern)
    {
        return date == null ? "-" : format(pattern).format(date);
    }

    /** The ROC year (Gregorian less 1911), then the rest of the date in the given pattern. */
    private static String roc(Date date, String yearDigits, String rest)
    {
        Calendar c = Calendar.getInstance(TAIPEI);
        c.setTime(date);
        return String.format("%0" + yearDigits + "d", c.get(Calendar.YEAR) - 1911) + f(date, rest);
    }

    /** A table row whose cells each wrap their text in the given element, or in none. */
    private static String row(String wrap, String... cells)
    {
        StringBuilder row = new StringBuilder("<tr>");
        for (String cell : cells)
        {
            row.append("<td>").append(wrap == null ? cell : "<" + wrap + ">" + cell + "</" + wrap + ">").append("</td>");
        }
        return row.append("</tr>").toString();
    }

    private static String table(String id, String header, List<String> rows)
    {
        StringBuilder table = new StringBuilder("<table" + (id == null ? "" : " id=\"" + id + "\"") + ">" + header);
        for (String row : rows) table.append(row);
        return table.append("</table>").toString();
    }

    /** The result page of each site, in the layout that the app's scraper for it reads. */
    private static String render(String city, List<Bill> bills)
    {
        String header = "<tr><th>bills</th></tr>";
        List<String> rows = new ArrayList<>();
        switch (city)
        {
            case "Taipei":
                StringBuilder tables = new StringBuilder();
                for (String number : new String[]{"0", "3", "1"})
                {
                    rows.clear();
                    for (Bill b : bills)
                    {
                        if (!number.equals(b.table)) continue;
                        String fee = b.fee + "<span>元</span>";
                        rows.add(number.equals("0")
                                ? row(null, f(b.start, "yyyyMMdd"), f(b.start, "HH:mm"), b.serial, fee)
                                : row(null, f(b.start, "yyyyMMdd"), "-", f(b.due, "yyyyMMdd"), b.serial, fee));
                    }
                    tables.append(table("presstype" + number + "replaceholder", header, rows));
                }
                return tables.toString();
            case "XinBei":
                for (Bill b : bills)
                {
                    rows.add(row(null, "<input type=\"checkbox\"><span>" + b.serial + "</span>", b.fee,
                            f(b.start, "yyyyMMdd")));
                }
                return table("ctl00_Desktopthreepanes1_ThreePanes_ctl13_BillGrid", header, rows);
            case "TaoYuan":
                for (Bill b : bills)
                {
                    rows.add(row("span", b.plate, "", "", "", b.serial, roc(b.start, "3", "MMdd"),
                            f(b.start, "HH:mm"), "", "", "", b.fee, roc(b.due, "3", "MMdd")));
                }
                return table("ctl00_ContentPlaceHolder1_GridView1", header, rows);
            case "ZhuBei":
                for (Bill b : bills)
                {
                    rows.add(row("font", "", b.plate, b.serial, roc(b.start, "3", "MMdd"), f(b.start, "HHmm"),
                            "", "", b.fee, roc(b.due, "3", "MMdd")));
                }
                return table("ctl00_ContentPlaceHolder1_GridView1", header, rows);
            case "XinZhu":
                for (Bill b : bills)
                {
                    rows.add(row(null, "<a><span>" + b.serial + "</span></a>", "<span>" + b.fee + "</span>",
                            "<span><span>" + roc(b.start, "3", "MMdd") + "</span></span>",
                            "<span>" + f(b.start, "HHmm") + "</span>"));
                }
                return table("grdMain", header, rows);
            case "Taizhong":
                for (Bill b : bills)
                {
                    rows.add(table("ContentPlaceHolder1_ListView1_ctrl" + rows.size() + "_Table1", "",
                            Collections.singletonList(row(null, f(b.start, "yyyy/MM/dd"),
                                    f(b.start, "HH:mm"), b.serial, "-",
                                    b.fee + "<input type=\"checkbox\"><a href=\"#\">pay</a>"))));
                }
                return String.join("", rows);
            case "JiaYi":
                for (Bill b : bills)
                {
                    rows.add(row("span", "", b.plate, b.serial, roc(b.start, "3", "MMdd"), f(b.start, "HH:mm"),
                            "", "", "", b.fee, roc(b.due, "3", "MMdd")));
                }
                return table("GridView3", header, rows);
            case "TaizNan":
                for (Bill b : bills)
                {
                    rows.add(row("font", b.serial, b.plate, roc(b.start, "1", "/M/d"), roc(b.due, "1", "/M/d"),
                            b.fee, ""));
                }
                return table("ctl00_cphMain_gvList", header, rows);
            case "Kaohsiung":
                for (Bill b : bills)
                {
                    rows.add(row(null, "" + (rows.size() + 1), b.serial, b.plate, f(b.start, "yyyy/MM/dd HH:mm"),
                            f(b.due, "yyyyMMdd"), b.fee));
                }
                return table(null, "<tr><td>search</td></tr>", Collections.<String>emptyList())
                        + table(null, "<tr><td>results</td></tr>", Collections.<String>emptyList())
                        + table(null, header, rows);
            case "PingDong":
                for (Bill b : bills)
                {
                    rows.add(row("font", b.serial, f(b.start, "yyyy/MM/dd a hh:mm"), b.plate, b.fee, "-"));
                }
                return table(null, "<tr><td>query</td></tr>" + header, rows);
            default: // YiLan
                for (Bill b : bills)
                {
                    rows.add(row(null, " " + b.serial + " ", "NT$" + b.fee, f(b.start, "yyMMdd"), f(b.start, "HHmm"),
                            f(b.due, "yyyyMMdd"), b.plate, "", ""));
                }
                return table("table1", header, rows);
        }
    }
}
