/*
 * Answers KanCart API calls from shared in-memory state. The constructor loads the seed and adds
 * the generated series products, giving every fifth one a special at 80% of its price. It also
 * numbers each user's seeded addresses and replays each seeded order through place, which lowers
 * stock. serve merges the query string and the form body into one map, and calls to kc_server.php
 * go through the synchronized answer, which sets the per-request fields p, lang and cur before
 * call picks a branch by method name. An IllegalStateException built by fail becomes a "fail"
 * result carrying its message, and any other exception becomes a "Server error" one; both are sent
 * with status 200. Other paths get a fixed HTML page.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.IntStream;

import org.codehaus.jackson.map.ObjectMapper;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small working stand-in of the store's KanCart API (kc_server.php, ../shared/kancart-api.md) for the tests and
 * the start command: an in-memory store seeded from /store.json, served on 127.0.0.1. Users, sessions, carts,
 * wishlists, addresses, reviews and orders change for real. The PayPal (paypalwpp) and card (authorizenet_aim)
 * gateways answer unpaid unless setGatewaysPaid(true); PayPal's page is GET /paypal?token=T.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class StoreServer {
    private static final String[] PLACE = {"firstname", "lastname", "fax", "company", "address1", "address2", "postcode",
            "city", "state", "telephone"};
    private final ObjectMapper json = new ObjectMapper();
    private final Map seed;
    private final List<Map> products = new ArrayList<>();
    private final Map<String, Map> users = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Cart> carts = new HashMap<>(); // by email, "" = the guest cart
    private final HttpServer http;
    private volatile boolean paid;
    private int seq = 1000;
    // the request being answered (one at a time)
    private Map<String, String> p = new HashMap<>();
    private String lang = "en";
    private Map cur;

    private static final class Cart {
        final List<Map> lines = new ArrayList<>();
        String coupon, sm;
        int bill, ship;
    }

    public static StoreServer start(int port) {
        try {
            return new StoreServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
    }

    private StoreServer(int port) throws IOException {
        seed = json.readValue(StoreServer.class.getResourceAsStream("/store.json"), Map.class);
        products.addAll((List) seed.get("products"));
        Map s = (Map) seed.get("series");
        List c = (List) s.get("colors"), z = (List) s.get("sizes");
        for (int i = 1; i <= i(s.get("n")); i++) {
            double price = d(s.get("price")) + d(s.get("step")) * i;
            Map x = m("id", i(s.get("first")) + i, "cat", s.get("cat"), "mf", s.get("mf"), "qty", 100, "price", price,
                    "name", String.format(s(s.get("name")), i), "model", String.format(s(s.get("model")), i),
                    "date", String.format(s(s.get("date")), i), "desc", s.get("desc"),
                    "attrs", m("fltColor", c.get(i % c.size()), "fltSize", z.get(i % z.size())));
            if (i % 5 == 0) x.put("special", r2(price * 0.8));
            products.add(x);
        }
        cur = list("currencies").get(0);
        for (Map u : list("users")) {
            users.put(s(u.get("email")), u);
            for (Map a : (List<Map>) u.get("addresses")) fill(u, a, a).put("address_book_id", ++seq);
            List<Map> history = (List) u.put("orders", new ArrayList());
            for (Map o : history) {
                Cart k = new Cart();
                for (List l : (List<List>) o.get("items")) k.lines.add(line(prod(l.get(0)), i(l.get(1)), "[]", "", 0));
                place(u, k, find("payments", "code", o.get("pm")), "", s(o.get("date")));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void setGatewaysPaid(boolean paid) {
        this.paid = paid;
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), q);
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), q);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/paypal")) { // the PayPal stand-in: approves when paid, back to return_url or cancel_url
                Map t = approve(q.get("token"));
                if (t == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                // On PayPal's real checkout page the buyer logs in and approves or cancels, and
                // PayPal adds a PayerID only after approval. Here no page is shown: the
                // setGatewaysPaid flag alone picks the return or the cancel URL, and the PayerID
                // is always the same fixed value.
                String to = s(t.get(paid ? "return" : "cancel"));
                ex.getResponseHeaders().set("Location", to + (to.contains("?") ? "&" : "?") + "token=" + q.get("token")
                        + (paid ? "&PayerID=STANDIN" : ""));
                ex.sendResponseHeaders(302, -1);
                return;
            }
            boolean api = path.endsWith("kc_server.php");
            byte[] b = api ? json.writeValueAsBytes(answer(q)) : "<html><body>Shop</body></html>".getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", (api ? "application/json" : "text/html") + "; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }
    }

    private synchronized Map approve(String token) {
        Map t = tokens.get(token);
        if (t != null && paid) t.put("ok", true);
        return t;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    private synchronized Map answer(Map<String, String> q) {
        p = q;
        lang = s(q.get("language")).toLowerCase();
        Map c = find("currencies", "currency_code", q.get("currency"));
        cur = c != null ? c : list("currencies").get(0);
        try {
            return m("result", "success", "info", call(s(q.get("method"))));
        } catch (Exception e) {
            if (!(e instanceof IllegalStateException)) e.printStackTrace();
            return m("result", "fail", "info", m("err_code", "0x0001",
                    "err_msg", e instanceof IllegalStateException ? e.getMessage() : "Server error: " + e));
        }
    }

    private Object call(String method) throws Exception {
        switch (method) {
            case "KanCart.HomeScreen.Get": return home();
            case "KanCart.Manufacturer.Get": return m("manufacturers", seed.get("manufacturers"));
            case "KanCart.Category.Get": return m("item_cats", tree("0"));
            case "KanCart.Countries.Get": return m("countries", seed.get("countries"));
            case "KanCart.Currencies.Get": return m("currencies", seed.get("currencies"));
            case "KanCart.Languages.Get": return m("languages", seed.get("languages"));
            case "KanCart.Items.Get": return items();
            case "KanCart.Item.Get": return m("item", details(prod(p.get("item_id"))));
            case "KanCart.Review.Add": {
                Map x = prod(p.get("item_id"));
                String text = s(p.get("content")).trim();
                if (text.isEmpty()) throw fail("Please write your review first.");
                Map u = users.get(sessions.get(p.get("session")));
                reviews(x).add(List.of(fmt(d(p.get("rating"))), text, u == null ? "Guest" : s(u.get("firstname")),
                        LocalDate.now().toString()));
                return m();
            }
            case "KanCart.ShoppingCart.Get": return cartInfo(cart());
            case "KanCart.ShoppingCart.Add": return add(prod(p.get("item_id")));
            case "KanCart.ShoppingCart.Update": {
                Cart c = cart();
                Map l = cartLine(c);
                if (i(p.get("qty")) < 1) c.lines.remove(l);
                else l.put("qty", i(p.get("qty")));
                return cartInfo(c);
            }
            case "KanCart.ShoppingCart.Remove": {
                Cart c = cart();
                c.lines.remove(cartLine(c));
                return cartInfo(c);
            }
            case "KanCart.Coupons_update": {
                String code = s(p.get("dc_redeem_code")).trim();
                if (find("coupons", "code", code) == null) throw fail("The coupon code \"" + code + "\" is not valid.");
                cart().coupon = code;
                return List.of(m("message", "Coupon code apply sucessfully"));
            }
            case "KanCart.Wishlist.View":
            case "KanCart.Wishlist.Add":
            case "KanCart.Wishlist.Remove": {
                List w = (List) user().get("wishlist");
                if (method.endsWith("Add") && !w.contains(prod(p.get("item_id")).get("id"))) w.add(prod(p.get("item_id")).get("id"));
                if (method.endsWith("Remove")) w.removeIf(id -> i(id) == i(p.get("item_id")));
                return m("wishlist", w.stream().map(id -> wish(prod(id))).toList());
            }
            case "KanCart.User.Register": {
                String email = s(p.get("email")).trim();
                if (email.isEmpty() || s(p.get("pwd")).isEmpty()) throw fail("Please enter your email address and a password.");
                if (users.containsKey(email)) throw fail("Our system already has a record of that email address.");
                Map u = m("email", email, "pwd", p.get("pwd"), "addresses", new ArrayList(), "wishlist", new ArrayList(),
                        "orders", new ArrayList());
                for (String k : List.of("firstname", "lastname", "telephone", "fax", "newsletter", "postcode")) u.put(k, s(p.get(k)));
                users.put(email, u);
                return m();
            }
            case "KanCart.User.Login": {
                Map u = users.get(s(p.get("email")).trim());
                if (u == null || !u.get("pwd").equals(p.get("pwd")))
                    throw fail("Error: Sorry, there is no match for that email address and/or password.");
                String key = UUID.randomUUID().toString(), email = s(u.get("email"));
                sessions.put(key, email);
                Cart guest = carts.remove(""), c = cartOf(email); // the guest cart joins the user's
                if (guest != null) {
                    guest.lines.forEach(l -> put(c, l));
                    if (c.coupon == null) c.coupon = guest.coupon;
                }
                return m("sessionkey", key, "username", u.get("firstname") + " " + u.get("lastname"));
            }
            case "KanCart.User.Logout":
                sessions.remove(p.get("session"));
                return m();
            case "KanCart.User.PasswordReset": {
                String email = s(p.get("email")).trim();
                if (!users.containsKey(email)) throw fail("Error: The email address was not found in our records.");
                return m("message", "A link to reset your password has been sent to " + email + ".");
            }
            case "KanCart.User.Addresses.Get": return m("addresses", user().get("addresses"));
            case "KanCart.User.Address.Add": {
                Map u = user(), a = fill(u, m("address_book_id", ++seq, "country_id", 0), p);
                ((List) u.get("addresses")).add(a);
                return m("address_book_id", a.get("address_book_id"));
            }
            case "KanCart.User.Address.Update": {
                Map u = user(), a = address(u, p.get("address_book_id"), false);
                if (a == null) throw fail("The address was not found.");
                a.putAll(fill(u, new LinkedHashMap(a), p));
                return m("address_book_id", a.get("address_book_id"));
            }
            case "KanCart.User.Address.Remove": {
                Map u = user();
                ((List<Map>) u.get("addresses")).removeIf(a -> i(a.get("address_book_id")) == i(p.get("address_book_id")));
                return m("addresses", u.get("addresses"));
            }
            case "KanCart.Orders.Get": return m("orders", user().get("orders"));
            case "KanCart.ShoppingCart.Checkout.Detail": return detail();
            case "KanCart.ShoppingCart.Address.Update": {
                Map a = address(user(), p.get("address_book_id"), false);
                if (a == null) throw fail("The address was not found.");
                if ("billing".equals(p.get("address_type"))) cart().bill = i(a.get("address_book_id"));
                else cart().ship = i(a.get("address_book_id"));
                return detail();
            }
            case "KanCart.ShoppingCart.ShippingMethods.Update": {
                Map sm = find("shipping", "id", p.get("shipping_method_id"));
                if (sm == null) throw fail("Please select a shipping method.");
                cart().sm = s(sm.get("id"));
                return detail();
            }
            case "KanCart.Checkout.Done": {
                Map u = user(), pm = find("payments", "code", p.get("payment_method"));
                if (pm == null) throw fail("Please select a payment method.");
                if (cart().lines.isEmpty()) throw fail("Your shopping cart is empty.");
                if (pm.get("code").equals("paypalwpp")) { // the order waits for PayPal
                    String t = "EC-" + ++seq;
                    tokens.put(t, m("email", u.get("email"), "comments", s(p.get("comments")),
                            "return", s(p.get("return_url")), "cancel", s(p.get("cancel_url"))));
                    return m("token", t, "paypal_redirect_url", "http://127.0.0.1:" + port() + "/paypal?token=" + t);
                }
                // Authorize.Net's AIM gateway would charge the card the buyer entered. This branch
                // reads no card data; it declines whenever the setGatewaysPaid flag is false and
                // accepts otherwise.
                if (pm.get("code").equals("authorizenet_aim") && !paid)
                    throw fail("Your credit card was declined: the card gateway answered unpaid.");
                return m("order_id", place(u, cart(), pm, s(p.get("comments")), now()));
            }
            case "KanCart.ShoppingCart.PayPalEC.Pay": {
                Map u = user(), t = tokens.get(s(p.get("token")));
                if (t == null || t.get("ok") == null || !t.get("email").equals(u.get("email")))
                    throw fail("PayPal has not approved this payment.");
                String id = place(u, cart(), find("payments", "code", "paypalwpp"), s(t.get("comments")), now());
                tokens.remove(s(p.get("token")));
                return m("order_id", id);
            }
            default: throw fail("Unknown method " + method);
        }
    }

    private Map home() {
        Map h = (Map) seed.get("home"), sb = (Map) h.get("special_banners"), co = (Map) h.get("category_offers"),
                pc = (Map) h.get("popular_categories");
        return m("banner_images", images((List) h.get("banner_images")), "banner_config", images((List) h.get("banner_config")),
                "special_banners", m("label", tr(sb.get("label")), "status", sb.get("status"), "exclusives", images((List) sb.get("exclusives"))),
                "category_offers", m("label", tr(co.get("label")), "status", co.get("status"), "categoryoffers", offers(co.get("categoryoffers"))),
                "popular_categories", m("label", tr(pc.get("label")), "popular_categories_list", offers(pc.get("popular_categories_list")),
                        "popular_categories_grid", offers(pc.get("popular_categories_grid"))),
                "hot_deals", m("status", ((Map) h.get("hot_deals")).get("status"), "products", products.stream()
                        .filter(x -> x.containsKey("special")).map(x -> m("product_id", s(x.get("id")), "name", tr(x.get("name")),
                                "price", fmt(money(d(x.get("price")))), "special", fmt(money(d(x.get("special")))),
                                "rating", fmt(rating(x)), "thumb_image", img(x, 1))).toList()));
    }

    private List images(List<Map> l) {
        return l.stream().map(b -> { Map r = new LinkedHashMap(b); r.put("image", seed.get("img") + s(b.get("image"))); return r; }).toList();
    }

    private List offers(Object cids) {
        return ((List<Object>) cids).stream().map(c -> m("title", category(c), "name", category(c),
                "image", seed.get("img") + "c" + c + ".jpg", "cat_id", s(c))).toList();
    }

    private String category(Object cid) {
        for (List c : (List<List>) seed.get("categories")) if (s(c.get(0)).equals(s(cid))) return tr(c.get(1));
        return "";
    }

    private List<Map> tree(String parent) {
        List<Map> r = new ArrayList<>();
        for (List c : (List<List>) seed.get("categories")) {
            String cid = s(c.get(0));
            if (!s(c.get(2)).equals(parent)) continue;
            List<Map> kids = tree(cid);
            r.add(m("cid", cid, "name", tr(c.get(1)), "parent_cid", parent, "is_parent", !kids.isEmpty(),
                    "thumb_image", seed.get("img") + "c" + cid + ".jpg", "categories", kids,
                    "count", products.stream().filter(x -> s(x.get("cat")).equals(cid)).count()));
        }
        return r;
    }

    private Map items() throws IOException {
        String cid = s(p.get("cid")), mf = s(p.get("manufacturers_id")), query = s(p.get("query")).toLowerCase();
        boolean desc = "1".equals(p.get("search_in_description"));
        List<Map> set = new ArrayList<>(products.stream().filter(x -> (cid.isEmpty() || cid.equals("0") || cid.equals(s(x.get("cat"))))
                && (mf.isEmpty() || mf.equals(s(x.get("mf"))))
                && (tr(x.get("name")) + (desc ? " " + x.get("desc") : "")).toLowerCase().contains(query)).toList());
        Map r = m();
        if (!set.isEmpty()) { // the filters of what was asked for, before product_filter narrows it
            Map<String, TreeSet<String>> groups = new LinkedHashMap<>();
            for (Map x : set) ((Map<String, String>) x.get("attrs")).forEach((k, v) -> groups.computeIfAbsent(k, g -> new TreeSet<>()).add(v));
            r.put("filters", m("Attributes", groups.entrySet().stream().map(g -> m("option_name", g.getKey(), "option_value", g.getValue())).toList(),
                    "merge_array", ((List<String>) seed.get("price_ranges")).stream().filter(pr -> set.stream().anyMatch(x -> in(pr, x)))
                            .map(pr -> m("Price_Filter", pr, "view_price", fmt(money(d(pr.split("--")[0]))) + "--" + fmt(money(d(pr.split("--")[1]))))).toList()));
        }
        // product_filter: JSON list of FilterGroup {option_name, option_value [..]} or {.., merge_array [{Price_Filter "a--b"}]}
        if (!s(p.get("product_filter")).isBlank()) for (Map g : (List<Map>) json.readValue(p.get("product_filter"), List.class)) {
            List<Map> prices = (List) g.get("merge_array");
            List values = (List) g.get("option_value");
            if (prices != null && !prices.isEmpty()) set.removeIf(x -> prices.stream().noneMatch(pr -> in(s(pr.get("Price_Filter")), x)));
            else if (values != null && !values.isEmpty()) set.removeIf(x -> !values.contains(((Map) x.get("attrs")).get(g.get("option_name"))));
        }
        String[] order = s(p.get("order_by")).trim().split(":");
        Comparator<Map> by = switch (order[0]) {
            case "bestmatch" -> Comparator.comparing(x -> tr(x.get("name")));
            case "price" -> Comparator.comparingDouble(this::base);
            case "model" -> Comparator.comparing(x -> s(x.get("model")));
            case "newarrival" -> Comparator.comparing(x -> s(x.get("date")));
            default -> null;
        };
        if (by != null) set.sort(order.length > 1 && order[1].equals("desc") ? by.reversed() : by);
        int n = set.size(), size = i(p.get("page_size")), from = Math.min(n, size * (Math.max(1, i(p.get("page_no"))) - 1));
        r.put("total_results", n);
        r.put("items", (size > 0 ? set.subList(from, Math.min(n, from + size)) : set).stream().map(this::item).toList());
        return r;
    }

    private boolean in(String range, Map x) {
        String[] a = range.split("--");
        return d(a[0]) <= base(x) && base(x) <= d(a[1]);
    }

    private Map item(Map x) {
        double was = money(d(x.get("price"))), now = money(base(x));
        return m("item_id", x.get("id"), "item_title", tr(x.get("name")), "price", now, "original_price", was,
                "currency", cur.get("currency_code"), "discount", now < was ? Math.round(100 - 100 * now / was) + "%" : "",
                "thumbnail_pic_url", img(x, 1), "rating_score", rating(x));
    }

    private Map details(Map x) {
        Map r = item(x);
        r.putAll(m("item_id", s(x.get("id")), "skus", ((List<Map>) x.getOrDefault("opts", List.of())).stream().map(o -> {
                    List<List> v = (List) o.getOrDefault("values", List.of());
                    return m("sku_id", s(o.get("id")), "name", tr(o.get("name")), "mode", o.get("mode"), "allow_blank", o.get("req") == null,
                            "values", IntStream.range(0, v.size()).mapToObj(k -> m("value_id", s(k + 1), "name", tr(v.get(k).get(0)),
                                    "price", fmt(money(d(v.get(k).get(1)))), "is_default", false)).toList());
                }).toList(), "display_skus", "", "main_pic_url", img(x, 1), "detail_description", s(x.get("desc")),
                "add_images", IntStream.rangeClosed(1, x.containsKey("imgs") ? i(x.get("imgs")) : 2).mapToObj(k -> img(x, k)).toList(),
                "reviews_array", reviews(x).stream().map(v -> m("reviewsRating", s(v.get(0)), "reviewsText", v.get(1),
                        "customersName", v.get(2), "dateAdded", v.get(3))).toList(),
                "rating_count", reviews(x).size(), "qty", s(x.get("qty")), "item_status", tr(i(x.get("qty")) > 0 ? "In Stock" : "Out of Stock"),
                "item_url", seed.get("site") + "product/" + x.get("id"),
                "related_products", ((List<Object>) x.getOrDefault("rel", List.of())).stream().map(id -> item(prod(id))).toList()));
        return r;
    }

    private Map wish(Map x) {
        return m("product_id", x.get("id"), "product_name", tr(x.get("name")), "product_model", s(x.get("model")),
                "product_price", money(d(x.get("price"))), "special_price", x.containsKey("special") ? fmt(money(d(x.get("special")))) : "false",
                "product_qty", i(x.get("qty")), "thumb_image", img(x, 1));
    }

    /** ShoppingCart.Add: skus is the JSON list the product screen sends, value = value_id(s) "1,2" or the typed text. */
    private Map add(Map x) throws IOException {
        if (i(x.get("qty")) < 1) throw fail(tr(x.get("name")) + " is out of stock.");
        List<Map> chosen = s(p.get("skus")).isBlank() ? List.of() : json.readValue(p.get("skus"), List.class);
        List<String> shown = new ArrayList<>();
        double add = 0;
        for (Map o : (List<Map>) x.getOrDefault("opts", List.of())) {
            String v = chosen.stream().filter(k -> s(k.get("sku_id")).equals(s(o.get("id")))).map(k -> s(k.get("value")).trim()).findFirst().orElse("");
            if (v.isEmpty()) {
                if (o.get("req") != null) throw fail(tr(o.get("name")) + " required!");
                continue;
            }
            List<String> names = new ArrayList<>();
            if (o.get("mode").equals("input")) names.add(v);
            else for (String id : v.split(",")) {
                List value = (List) ((List) o.get("values")).get(Integer.parseInt(id.trim()) - 1);
                names.add(tr(value.get(0)));
                add += d(value.get(1));
            }
            shown.add(tr(o.get("name")) + ": " + String.join("/", names));
        }
        Cart c = cart();
        put(c, line(x, Math.max(1, i(p.get("qty"))), s(p.get("skus")), String.join(", ", shown), add));
        return cartInfo(c);
    }

    private Map line(Map x, int qty, String skus, String shown, double add) {
        return m("cart_item_id", s(++seq), "pid", x.get("id"), "qty", qty, "skus", skus, "shown", shown, "add", add);
    }

    private void put(Cart c, Map l) {
        for (Map o : c.lines) if (o.get("pid").equals(l.get("pid")) && o.get("shown").equals(l.get("shown"))) {
            o.put("qty", i(o.get("qty")) + i(l.get("qty")));
            return;
        }
        c.lines.add(l);
    }

    private Map cartLine(Cart c) {
        return c.lines.stream().filter(l -> l.get("cart_item_id").equals(p.get("cart_item_id"))).findFirst()
                .orElseThrow(() -> fail("This product is no longer in your cart."));
    }

    private Map cartItem(Map l) {
        Map x = prod(l.get("pid"));
        return m("cart_item_id", l.get("cart_item_id"), "item_id", s(x.get("id")), "item_title", tr(x.get("name")),
                "item_price", unit(l), "item_original_price", money(d(x.get("price")) + d(l.get("add"))), "qty", l.get("qty"),
                "display_skus", l.get("shown"), "currency", cur.get("currency_code"), "thumbnail_pic_url", img(x, 1));
    }

    /** Cart answer; cart_items is left out of an empty cart (CartView refuses checkout on it). */
    private Map cartInfo(Cart c) {
        Map r = m("cart_items_count", c.lines.stream().mapToInt(l -> i(l.get("qty"))).sum(), "price_infos", totals(c, false),
                "messages", c.coupon == null ? List.of() : List.of("Coupon " + c.coupon + " applied"), "display_status", "1",
                "payment_methods", list("payments").stream().map(pm -> pm.get("code")).toList());
        if (!c.lines.isEmpty()) r.put("cart_items", c.lines.stream().map(this::cartItem).toList());
        return r;
    }

    private List totals(Cart c, boolean shipping) {
        double sub = r2(c.lines.stream().mapToDouble(l -> unit(l) * i(l.get("qty"))).sum()), total = sub;
        List r = new ArrayList(List.of(total(tr("Subtotal"), sub, "subtotal")));
        if (shipping) {
            double fee = money(d(shipping(c).get("price")));
            r.add(total(tr(shipping(c).get("title")), fee, "shipping"));
            total += fee;
        }
        Map coupon = find("coupons", "code", c.coupon);
        if (coupon != null) {
            double off = r2(sub * d(coupon.get("percent")) / 100);
            r.add(total(tr("Discount") + " (" + c.coupon + ")", -off, "discount"));
            total -= off;
        }
        r.add(total(tr("Total"), r2(total), "total"));
        return r;
    }

    private Map total(String name, double price, String type) {
        return m("name", name, "price", price, "currency", cur.get("currency_code"), "type", type);
    }

    private Map shipping(Cart c) {
        Map sm = find("shipping", "id", c.sm);
        return sm != null ? sm : list("shipping").get(0);
    }

    private Map detail() {
        Map u = user();
        Cart c = cart();
        return m("billing_address", address(u, c.bill, true), "shipping_address", address(u, c.ship, true),
                "review_orders", List.of(m("cart_items", c.lines.stream().map(this::cartItem).toList(),
                        "shipping_methods", list("shipping").stream().map(x -> m("sm_id", x.get("id"), "sm_code", x.get("id"),
                                "title", tr(x.get("title")), "description", tr(x.get("desc")), "price", money(d(x.get("price"))),
                                "currency", cur.get("currency_code"))).toList(),
                        "selected_shipping_method_id", shipping(c).get("id"), "selected_shipping_methods", tr(shipping(c).get("title")))),
                "payment_methods", list("payments").stream().map(x -> m("pm_id", x.get("code"), "pm_code", x.get("code"),
                        "pm_title", tr(x.get("title")), "description", "")).toList(),
                "price_infos", totals(c, true));
    }

    /** Places the order of cart c and empties it. */
    private String place(Map u, Cart c, Map pm, String comments, String date) {
        Map bill = address(u, c.bill, true), ship = address(u, c.ship, true);
        if (c.lines.isEmpty()) throw fail("Your shopping cart is empty.");
        if (bill == null) throw fail("Please add an address to your address book first.");
        String id = s(++seq);
        ((List) u.get("orders")).add(0, m("order_id", id, "display_id", id, "last_status_id", "1",
                "currency", cur.get("currency_code"), "currency_symbol", cur.get("currency_symbol"),
                "billing_address", new LinkedHashMap(bill), "shipping_address", new LinkedHashMap(ship),
                "shipping_method", m("title", tr(shipping(c).get("title"))), "payment_method", m("title", tr(pm.get("title"))),
                "price_infos", totals(c, true), "order_items", c.lines.stream().map(l -> {
                    Map o = cartItem(l);
                    o.putAll(m("order_item_id", l.get("cart_item_id"), "order_item_key", l.get("cart_item_id"),
                            "price", o.get("item_original_price"), "final_price", o.get("item_price"), "skus", l.get("skus")));
                    return o;
                }).toList(),
                "order_status", List.of(m("status_id", "1", "status_name", tr("Pending"), "date_added", date, "comments", comments))));
        for (Map l : c.lines) prod(l.get("pid")).put("qty", i(prod(l.get("pid")).get("qty")) - i(l.get("qty")));
        c.lines.clear();
        c.coupon = null;
        return id;
    }

    /** Copies the Place fields sent (address_book_id kept), checking the required ones. */
    private Map fill(Map u, Map a, Map src) {
        for (String k : PLACE) if (src.containsKey(k) || !a.containsKey(k)) a.put(k, s(src.get(k)));
        for (String k : List.of("firstname", "lastname", "address1", "city"))
            if (s(a.get(k)).isBlank()) throw fail("Please fill in the required address fields.");
        if (src.containsKey("country_id")) a.put("country_id", i(src.get("country_id")));
        Map country = find("countries", "country_id", a.get("country_id"));
        a.put("country_name", country == null ? "" : country.get("country_name"));
        a.put("email", u.get("email"));
        return a;
    }

    private Map address(Map u, Object id, boolean orFirst) {
        List<Map> l = (List) u.get("addresses");
        return l.stream().filter(a -> i(a.get("address_book_id")) == i(id)).findFirst().orElse(orFirst && !l.isEmpty() ? l.get(0) : null);
    }

    private Map user() {
        Map u = users.get(sessions.get(p.get("session")));
        if (u == null) throw fail("Please login first.");
        return u;
    }

    private Cart cart() {
        return cartOf(sessions.get(p.get("session")));
    }

    private Cart cartOf(String email) {
        return carts.computeIfAbsent(email == null ? "" : email, k -> new Cart());
    }

    private Map prod(Object id) {
        return products.stream().filter(x -> i(x.get("id")) == i(id)).findFirst().orElseThrow(() -> fail("The product was not found."));
    }

    private List<List> reviews(Map x) {
        return (List) x.computeIfAbsent("reviews", k -> new ArrayList());
    }

    private double rating(Map x) {
        return r2(reviews(x).stream().mapToDouble(v -> d(v.get(0))).average().orElse(0));
    }

    private double base(Map x) {
        return d(x.getOrDefault("special", x.get("price")));
    }

    private double unit(Map l) {
        return money(base(prod(l.get("pid"))) + d(l.get("add")));
    }

    private double money(double v) {
        return r2(v * d(cur.get("rate")));
    }

    private String img(Map x, int k) {
        return seed.get("img") + "p" + x.get("id") + "_" + k + ".jpg";
    }

    private String tr(Object text) {
        Map words = (Map) ((Map) seed.get("i18n")).get(lang);
        return words != null && words.containsKey(s(text)) ? s(words.get(s(text))) : s(text);
    }

    private List<Map> list(String key) {
        return (List) seed.get(key);
    }

    private Map find(String key, String field, Object value) {
        return list(key).stream().filter(x -> s(x.get(field)).equals(s(value))).findFirst().orElse(null);
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    private static IllegalStateException fail(String message) {
        return new IllegalStateException(message);
    }

    private static Map m(Object... kv) {
        Map r = new LinkedHashMap();
        for (int k = 0; k < kv.length; k += 2) r.put(kv[k], kv[k + 1]);
        return r;
    }

    private static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static double d(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : s(o).isBlank() ? 0 : Double.parseDouble(s(o).trim());
    }

    private static int i(Object o) {
        return (int) d(o);
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}
