// STAND-IN for the app's API server (the contract is ../shared/API.md from the project's root): no
// such server can be had here, so this small working replacement answers every call the app makes.
// It keeps users, coins, red packets, orders, stock, parse records and mailed codes in memory and
// computes each answer from that state and the request; the catalogue and texts come from
// data/*.tsv beside it, the files it serves from files/ beside it. "Mails" are printed on the
// console.
// Start: java stubs/api/ApiServer.java 8080   (tests: ApiServer.start(0), port(), lastCode(), stop())
// The folder holding data/ and files/ is -Dapi.dir, by default stubs/api (run from the repo root).

package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final int PAGE_SIZE = 6;
    static final BigDecimal COINS_PER_YUAN = new BigDecimal(1000);
    static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9._~:/?#@!$&'()*+,;=%-]+");
    static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");

    static class User {
        int id;
        String account, pwd, nickName, token, avatar = "", email = "";
        String shrName = "", shrPhone = "", shrAddress = "";
        long jinbi;
        BigDecimal balance = new BigDecimal("0.00");
        final List<String[]> coinLog = new ArrayList<>();  // time, what, coins, coins after
        final List<String[]> orders = new ArrayList<>();   // time, order id, goods, qty, cost, receiver
        final List<String[]> parses = new ArrayList<>();   // time, video, share link, video URL
    }

    static class Packet {
        final int userId;
        final long coins;
        boolean doubled;

        Packet(int userId, long coins) {
            this.userId = userId;
            this.coins = coins;
        }
    }

    static class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    static class Req {
        final String path, base;
        final Map<String, String> params = new HashMap<>();
        Upload file;

        Req(String path, String base) {
            this.path = path;
            this.base = base;
        }

        String arg(String key) {
            return params.getOrDefault(key, "").trim();
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final Path dir;
    final HttpServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final Random random = new Random();
    final List<Map<String, String>> items, cats, hotwords, goods, videos, config, pages;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();   // e-mail -> code not used yet
    final Map<String, String> mailed = new HashMap<>();  // e-mail -> last code mailed, for tests
    final Map<String, Packet> packets = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    int nextUserId = 1, nextPacketId = 1, nextOrderId = 1, nextUploadId = 1, boots;

    ApiServer(Path dir, int port) throws IOException {
        this.dir = dir;
        items = tsv("items.tsv");
        cats = tsv("categories.tsv");
        hotwords = tsv("hotwords.tsv");
        goods = tsv("duihuan.tsv");
        videos = tsv("videos.tsv");
        config = tsv("config.tsv");
        pages = tsv("pages.tsv");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(Paths.get(System.getProperty("api.dir", "stubs/api")), port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized String lastCode(String email) {
        return mailed.get(email);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- transport -------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Req req = new Req(ex.getRequestURI().getPath().substring(1),
                    "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/");
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
            synchronized (this) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = answer(500, map("code", "500", "msg", "server error"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // The body is read as ISO-8859-1 so that string offsets are byte offsets.
    static void parseMultipart(byte[] body, String type, Req req) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            return;
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + b.group(1);
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int next = s.indexOf("\r\n" + delim, start);
            int sep = s.indexOf("\r\n\r\n", start);
            if (next < 0 || sep < 0 || sep > next) {
                return;
            }
            String head = s.substring(start, sep);
            byte[] content = s.substring(sep + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            Matcher fileName = PART_FILENAME.matcher(head);
            if (name.find()) {
                if (name.group(1).equals("file")) {
                    req.file = new Upload(fileName.find() ? fileName.group(1) : "", content);
                } else {
                    req.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    // ---- routing ---------------------------------------------------------------------------

    Reply route(Req r) {
        switch (r.path) {
            case "member/reg": return register(r);
            case "member/login": return login(r);
            case "member/forgetyzcode": return forgetCode(r);
            case "member/forgetresetpwd": return resetPassword(r);
            case "member/emailchangegetcode": return emailCode(r);
            case "member/emailchange": return emailChange(r);
            case "member/accountdel": return deleteAccount(r);
            case "member/upavatar": return uploadAvatar(r);
            case "app/wxlogin": return wxLogin(r);
            case "member/jinbiadd": return addCoins(r);
            case "member/jinbicb": return redPacket(r);
            case "member/tx": return withdraw(r);
            case "order/add": return addOrder(r);
            case "duihuan/shiwu":
            case "duihuan/xuni": return exchangeList(r);
            case "config/duihuan_rule": return ok(map("notify", conf("notify", "title"), "rule", conf("rule", "title")));
            case "config/tongji_boot": return ok(map("boots", String.valueOf(++boots)));
            case "taobao/jx":
            case "taobao/xp":
            case "taobao/sh": return ok(page(itemList(rows(items, "list", r.path.substring(7)), r.base), r.arg("page_no")));
            case "taobao/listbycat": return ok(page(itemList(rows(items, "cat", r.arg("cat")), r.base), r.arg("page_no")));
            case "taobao/catlist": return ok(cats);
            case "taobao/hotword": return ok(words());
            case "taobao/keywordsearch": return search(r);
            case "taobao/detail": return detail(r);
            case "video/index": return parseVideo(r);
            case "wap/about": return about(r);
            case "wap/tbdetail": return itemPage(r);
            case "wap/jxrecord": return parseLog(r);
            case "wap/jinbilog": return userLog(r, "金币记录", new String[]{"时间", "项目", "金币", "金币余额"}, true);
            case "wap/orderlog": return userLog(r, "兑换记录", new String[]{"时间", "订单号", "礼品", "数量", "消耗余额", "收货人"}, false);
            case "dwonload.php": return html("下载", "<p><a id=\"download\" href=\"" + r.base + conf("apk", "file") + "\">下载安装包 "
                    + esc(conf("apk", "title")) + "</a></p>");
            default: break;
        }
        if (r.path.startsWith("wap/")) {
            Map<String, String> pg = first(pages, "name", r.path.substring(4));
            if (pg != null) {
                return html(pg.get("title"), pg.get("body"));
            }
        }
        return serveFile(r.path);
    }

    // ---- users -----------------------------------------------------------------------------

    Reply register(Req r) {
        if (r.arg("account").isEmpty() || r.arg("pwd").isEmpty()) {
            return fail("请输入账号和密码");
        }
        if (find(u -> u.account.equals(r.arg("account"))) != null) {
            return fail("账号已被注册");
        }
        User u = newUser(r.arg("account"), r.arg("account"));
        u.pwd = r.arg("pwd");
        return ok(userJson(u, r.base), "注册成功");
    }

    Reply login(Req r) {
        User u = find(x -> x.account.equals(r.arg("account")));
        if (u == null || u.pwd == null || !u.pwd.equals(r.arg("pwd"))) {
            return fail("账号或密码错误");
        }
        return ok(userJson(u, r.base), "登录成功");
    }

    Reply wxLogin(Req r) {
        String code = r.arg("code");
        if (code.isEmpty()) {
            return answer(200, map("result", "0", "msg", "微信授权失败"));
        }
        // WeChat's own server cannot be had: the auth code itself names the WeChat user.
        User u = find(x -> x.account.equals("wx_" + code));
        // Unlike WeChat's real sign-in, where each auth code is used once and a new code for the
        // same WeChat user leads to the same openid, here the account depends on the code text
        // alone: sending a code again signs in to the account it made before, and every new code
        // makes a new account.
        if (u == null) {
            u = newUser("wx_" + code, "微信用户" + (100000 + nextUserId));
        }
        return answer(200, map("result", "1", "data", json(userJson(u, r.base))));
    }

    Reply forgetCode(Req r) {
        if (find(u -> u.email.equals(r.arg("email"))) == null) {
            return fail("该邮箱没有绑定账号");
        }
        mail(r.arg("email"));
        return ok(map(), "验证码已发送");
    }

    Reply resetPassword(Req r) {
        User u = find(x -> x.email.equals(r.arg("email")));
        if (u == null) {
            return fail("该邮箱没有绑定账号");
        }
        if (r.arg("pwd").isEmpty()) {
            return fail("请输入新密码");
        }
        if (!useCode(r.arg("email"), r.arg("email_code"))) {
            return fail("验证码错误");
        }
        u.pwd = r.arg("pwd");
        return ok(map(), "密码重置成功");
    }

    Reply emailCode(Req r) {
        User u = user(r);
        String email = r.arg("email");
        if (u == null) {
            return fail("您还没有登陆");
        }
        if (!email.contains("@")) {
            return fail("邮箱地址不正确");
        }
        if (find(x -> x != u && x.email.equals(email)) != null) {
            return fail("该邮箱已被其他账号绑定");
        }
        mail(email);
        return ok(map(), "验证码已发送");
    }

    Reply emailChange(Req r) {
        User u = user(r);
        String email = r.arg("email");
        if (u == null) {
            return fail("您还没有登陆");
        }
        if (find(x -> x != u && x.email.equals(email)) != null) {
            return fail("该邮箱已被其他账号绑定");
        }
        if (!useCode(email, r.arg("email_code"))) {
            return fail("验证码错误");
        }
        u.email = email;
        return ok(map("email", email), "邮箱设置成功");
    }

    Reply deleteAccount(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("用户不存在");
        }
        users.remove(u.id);
        return ok(map(), "账号已注销");
    }

    Reply uploadAvatar(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆");
        }
        if (r.file == null || r.file.data.length == 0) {
            return fail("没有收到图片");
        }
        String ext = r.file.fileName.toLowerCase().replaceAll("^.*?(\\.(png|jpe?g|gif|webp))?$", "$1");
        String name = "upload/avatar_" + u.id + "_" + nextUploadId++ + (ext.isEmpty() ? ".jpg" : ext);
        uploads.put(name, r.file);
        u.avatar = name;
        return ok(map("avatar", r.base + name), "头像已更新");
    }

    User newUser(String account, String nickName) {
        User u = new User();
        u.id = nextUserId++;
        u.account = account;
        u.nickName = nickName;
        u.token = Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        users.put(u.id, u);
        return u;
    }

    User user(Req r) {
        try {
            return users.get(Integer.parseInt(r.arg("user_id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    User find(Predicate<User> test) {
        for (User u : users.values()) {
            if (test.test(u)) {
                return u;
            }
        }
        return null;
    }

    void mail(String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        mailed.put(email, code);
        System.out.println("[mail] to " + email + ": your verification code is " + code);
    }

    boolean useCode(String email, String code) {
        if (code.isEmpty() || !code.equals(codes.get(email))) {
            return false;
        }
        codes.remove(email);
        return true;
    }

    Map<String, Object> userJson(User u, String base) {
        List<Object> banners = new ArrayList<>(), share = new ArrayList<>(), shareWxbz = new ArrayList<>();
        for (Map<String, String> c : config) {
            if (c.get("key").equals("banner")) {
                banners.add(map("url", base + c.get("file"), "title", c.get("title")));
            } else if (c.get("key").startsWith("share")) {
                (c.get("key").equals("share") ? share : shareWxbz).add(map("title", c.get("title"), "desc", c.get("desc"),
                        "pic", base + c.get("file"), "url", base + "dwonload.php"));
            }
        }
        return map("id", String.valueOf(u.id), "uid", String.valueOf(100000 + u.id), "account", u.account,
                "nickName", u.nickName, "token", u.token, "avatar", u.avatar.isEmpty() ? "" : base + u.avatar,
                "email", u.email, "jinbi", String.valueOf(u.jinbi), "jbtocny", yuan(u.jinbi),
                "balance", u.balance.toPlainString(), "orderCount", String.valueOf(u.parses.size()),
                "shr_name", u.shrName, "shr_phone", u.shrPhone, "shr_address", u.shrAddress,
                "config_data", map("home_banner", banners, "share", share, "sharewxbz", shareWxbz, "search_hot", words()));
    }

    // ---- coins, red packets, withdrawal, exchange ------------------------------------------

    static String yuan(long coins) {
        return BigDecimal.valueOf(coins).divide(COINS_PER_YUAN, 2, RoundingMode.DOWN).toPlainString();
    }

    void addCoins(User u, long coins, String what) {
        u.jinbi += coins;
        u.coinLog.add(new String[]{now(), what, (coins > 0 ? "+" : "") + coins, String.valueOf(u.jinbi)});
    }

    Map<String, Object> coinData(User u, long opened) {
        return map("openjinbi", String.valueOf(opened), "jinbi", String.valueOf(u.jinbi), "jbtocny", yuan(u.jinbi));
    }

    Reply addCoins(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆");
        }
        long coins;
        try {
            coins = Long.parseLong(r.arg("jinbi"));
        } catch (NumberFormatException e) {
            coins = 0;
        }
        if (coins <= 0) {
            return fail("金币数不正确");
        }
        addCoins(u, coins, "奖励金币");
        return ok(coinData(u, coins), "恭喜获得" + coins + "金币");
    }

    Reply redPacket(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆");
        }
        String id = r.arg("jblogid");
        Packet p;
        if (r.params.containsKey("jblogid")) {
            p = packets.get(id);
            if (p == null || p.userId != u.id) {
                return fail("红包不存在");
            }
            if (p.doubled) {
                return fail("该红包已经翻倍过了");
            }
            p.doubled = true;
            addCoins(u, p.coins, "红包翻倍");
        } else {
            id = String.valueOf(nextPacketId++);
            p = new Packet(u.id, 10 + random.nextInt(91));
            packets.put(id, p);
            addCoins(u, p.coins, "拆红包");
        }
        Map<String, Object> data = coinData(u, p.coins);
        data.put("jblogid", id);
        data.put("ctime", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        return ok(data, "恭喜获得" + p.coins + "金币");
    }

    Reply withdraw(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.arg("amount")).setScale(2, RoundingMode.DOWN);
        } catch (NumberFormatException e) {
            return fail("提现金额不正确");
        }
        if (amount.signum() <= 0) {
            return fail("提现金额不正确");
        }
        // The coins must be worth more than the amount, as the app's own check asks.
        if (BigDecimal.valueOf(u.jinbi).divide(COINS_PER_YUAN).compareTo(amount) <= 0) {
            return fail("金币不足,不能提现" + amount.toPlainString() + "元");
        }
        addCoins(u, -amount.multiply(COINS_PER_YUAN).longValueExact(), "提现" + amount.toPlainString() + "元");
        u.balance = u.balance.add(amount);
        return ok(map("balance", u.balance.toPlainString(), "jinbi", String.valueOf(u.jinbi), "jbtocny", yuan(u.jinbi)), "提现成功,已转入余额" + amount.toPlainString() + "元");
    }

    Reply exchangeList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> g : rows(goods, "kind", r.path.substring(8))) {
            list.add(map("pro_id", g.get("pro_id"), "img", r.base + g.get("img"), "title", g.get("title"),
                    "price", g.get("price"), "kc", g.get("kc")));
        }
        // The app only ever asks for page 1 of an exchange list, so that page holds the whole kind.
        return ok(map("list", page(list, r.arg("page_no"), list.size())));
    }

    Reply addOrder(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆或登陆过期,请重新登陆");
        }
        Map<String, String> g = first(goods, "pro_id", r.arg("pro_id"));
        if (g == null) {
            return fail("礼品不存在");
        }
        if (r.arg("shr_name").isEmpty() || r.arg("shr_phone").isEmpty() || r.arg("shr_address").isEmpty()) {
            return fail("请填写收货信息");
        }
        int qty;
        try {
            qty = r.arg("qty").isEmpty() ? 1 : Integer.parseInt(r.arg("qty"));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty < 1) {
            return fail("数量不正确");
        }
        int stock = Integer.parseInt(g.get("kc"));
        BigDecimal cost = new BigDecimal(g.get("price")).multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
        if (stock < qty) {
            return fail("礼品库存不足");
        }
        if (u.balance.compareTo(cost) < 0) {
            return fail("余额不足:" + u.balance.toPlainString());
        }
        g.put("kc", String.valueOf(stock - qty));
        u.balance = u.balance.subtract(cost);
        u.shrName = r.arg("shr_name");
        u.shrPhone = r.arg("shr_phone");
        u.shrAddress = r.arg("shr_address");
        String orderId = String.valueOf(nextOrderId++);
        u.orders.add(new String[]{now(), orderId, g.get("title"), String.valueOf(qty), cost.toPlainString(),
                u.shrName + " " + u.shrPhone + " " + u.shrAddress});
        return ok(map("balance", u.balance.toPlainString(), "order_id", orderId), "兑换成功");
    }

    // ---- goods -----------------------------------------------------------------------------

    List<Object> itemList(List<Map<String, String>> rows, String base) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> it : rows) {
            list.add(itemJson(it, base));
        }
        return list;
    }

    Map<String, Object> itemJson(Map<String, String> it, String base) {
        String click = base + "wap/tbdetail?id=" + it.get("item_id");
        String coupon = new BigDecimal(it.get("coupon_amount")).signum() > 0 ? click : "";
        return map("item_id", it.get("item_id"), "pict_url", base + it.get("img"), "title", it.get("title"),
                "zk_final_price", it.get("zk_final_price"), "reserve_price", it.get("reserve_price"),
                "volume", it.get("volume"), "coupon_amount", it.get("coupon_amount"),
                "coupon_click_url", coupon, "coupon_share_url", coupon, "click_url", click);
    }

    Reply search(Req r) {
        String word = r.arg("search").toLowerCase();
        if (word.isEmpty()) {
            return fail("请输入关键字");
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> it : items) {
            if (it.get("title").toLowerCase().contains(word)) {
                found.add(it);
            }
        }
        return found.isEmpty() ? fail("没有找到相关商品") : ok(itemList(found, r.base));
    }

    Reply detail(Req r) {
        Map<String, String> it = first(items, "item_id", r.arg("item_id"));
        if (it == null) {
            return fail("商品不存在");
        }
        List<Object> images = new ArrayList<>();
        for (String f : it.get("images").split(",")) {
            images.add(r.base + f);
        }
        Map<String, Object> data = itemJson(it, r.base);
        data.put("small_images", map("string", images));
        data.put("nick", it.get("nick"));
        return ok(data);
    }

    List<Object> words() {
        List<Object> words = new ArrayList<>();
        for (Map<String, String> w : hotwords) {
            words.add(w.get("word"));
        }
        return words;
    }

    static List<Object> page(List<Object> all, String pageNo) {
        return page(all, pageNo, PAGE_SIZE);
    }

    static List<Object> page(List<Object> all, String pageNo, int size) {
        int n;
        try {
            n = Math.max(1, Integer.parseInt(pageNo));
        } catch (NumberFormatException e) {
            n = 1;
        }
        int from = Math.min(all.size(), (n - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- video parsing ---------------------------------------------------------------------

    Reply parseVideo(Req r) {
        User u = user(r);
        if (u == null) {
            return fail("您还没有登陆");
        }
        Matcher m = LINK.matcher(r.arg("url"));
        if (!m.find()) {
            return fail("没有找到分享链接");
        }
        String link = m.group().replaceAll("/+$", "");
        for (Map<String, String> v : videos) {
            if (v.get("link").replaceAll("/+$", "").equals(link)) {
                String url = r.base + v.get("file");
                u.parses.add(new String[]{now(), v.get("title"), m.group(), url});
                return ok(map("v_url", url), "解析成功");
            }
        }
        return fail("无法解析该链接");
    }

    // ---- pages and files -------------------------------------------------------------------

    Reply about(Req r) {
        Map<String, String> pg = first(pages, "name", "about");
        String version = conf("apk", "title");
        String ver = r.arg("ver");
        String body = pg.get("body") + "<p>当前版本：" + esc(ver) + "</p>";
        if (!ver.isEmpty() && older(ver, version)) {
            body += "<p>发现新版本 " + esc(version) + "</p><p><a id=\"update\" href=\"javascript:myObj.update('"
                    + r.base + conf("apk", "file") + "')\">立即更新</a></p>";
        } else {
            body += "<p>已是最新版本</p>";
        }
        return html(pg.get("title"), body);
    }

    static boolean older(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    Reply itemPage(Req r) {
        Map<String, String> it = first(items, "item_id", r.arg("id"));
        if (it == null) {
            return html("商品详情", "<p>商品不存在</p>");
        }
        StringBuilder body = new StringBuilder("<p>" + esc(it.get("title")) + "</p>");
        for (String f : (it.get("img") + "," + it.get("images")).split(",")) {
            body.append("<img style=\"width:100%\" src=\"").append(r.base).append(f).append("\">");
        }
        return html("商品详情", body.toString());
    }

    // The app sends secret = token[0..10] + "sy" + token[10..] + 13-digit millis.
    Reply parseLog(Req r) {
        String s = r.arg("secret");
        User u = null;
        if (s.length() > 25 && s.startsWith("sy", 10)) {
            String token = s.substring(0, 10) + s.substring(12, s.length() - 13);
            u = find(x -> x.token.equals(token));
        }
        if (u == null) {
            return html("解析记录", "<p>您还没有登陆</p>");
        }
        return html("解析记录", table(new String[]{"时间", "视频", "分享链接", "视频地址"}, u.parses));
    }

    Reply userLog(Req r, String title, String[] head, boolean coins) {
        User u = user(r);
        if (u == null) {
            return html(title, "<p>您还没有登陆</p>");
        }
        return html(title, table(head, coins ? u.coinLog : u.orders));
    }

    static String table(String[] head, List<String[]> rows) {
        if (rows.isEmpty()) {
            return "<p>暂无记录</p>";
        }
        StringBuilder sb = new StringBuilder("<table border=\"1\" cellspacing=\"0\"><tr>");
        for (String h : head) {
            sb.append("<th>").append(esc(h)).append("</th>");
        }
        sb.append("</tr>");
        for (int i = rows.size() - 1; i >= 0; i--) {
            sb.append("<tr>");
            for (String c : rows.get(i)) {
                sb.append("<td>").append(esc(c)).append("</td>");
            }
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    Reply serveFile(String path) {
        Upload up = uploads.get(path);
        if (up != null) {
            return new Reply(200, contentType(path), up.data);
        }
        Path f = dir.resolve("files").resolve(path);
        if (FILE_NAME.matcher(path).matches() && Files.isRegularFile(f)) {
            try {
                return new Reply(200, contentType(path), Files.readAllBytes(f));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return answer(404, map("code", "404", "msg", "not found: " + path));
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- data files ------------------------------------------------------------------------

    List<Map<String, String>> tsv(String name) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve("data").resolve(name), StandardCharsets.UTF_8);
        String[] head = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] v = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                row.put(head[i], i < v.length ? v[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static List<Map<String, String>> rows(List<Map<String, String>> all, String column, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : all) {
            if (row.get(column).equals(value)) {
                out.add(row);
            }
        }
        return out;
    }

    static Map<String, String> first(List<Map<String, String>> all, String column, String value) {
        List<Map<String, String>> found = rows(all, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    String conf(String key, String column) {
        return first(config, "key", key).get(column);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---- JSON ------------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Reply ok(Object data) {
        return ok(data, "ok");
    }

    static Reply ok(Object data, String msg) {
        return answer(200, map("code", "1", "msg", msg, "data", data));
    }

    static Reply fail(String msg) {
        return answer(200, map("code", "0", "msg", msg));
    }

    static Reply answer(int status, Map<String, Object> body) {
        return new Reply(status, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                writeJson(sb, e.getKey());
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object v : (List<?>) o) {
                sb.append(sep);
                writeJson(sb, v);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
