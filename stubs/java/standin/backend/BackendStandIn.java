/*
 * Stand-in for the app's backend (its real server cannot be had here): a small HTTP server on
 * this machine only (localhost), with its catalogue, users, coupons and client config in
 * backend/data.json and plain images in backend/img. Every answer is computed from that data and
 * the request: paging, category, shop, term and filter queries, sorts, suggestions, sign-in
 * tokens, favourites, bags, preferences, registrations and short links (which redirect to their
 * long links), kept in memory for the life of the process. GET answers carry an ETag and honour
 * If-None-Match with 304.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class BackendStandIn implements HttpHandler {
    public static final int DEFAULT_PORT = 18765;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String IMG = "/img/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> categories;
    private final List<Map<String, Object>> shops;
    private final List<Map<String, Object>> products;
    private final Map<String, Object> collections;
    private final List<Map<String, Object>> users;
    private final Map<String, Object> authCookies;
    private final List<Map<String, Object>> coupons;
    private final Map<String, Object> config;

    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Map<String, Set<Long>>> favorites = new HashMap<String, Map<String, Set<Long>>>();
    private final Map<String, List<Map<String, Object>>> bags = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, List<Map<String, Object>>> preferences = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, List<Object>> campaignCookies = new HashMap<String, List<Object>>();
    private final List<String> shortLinks = new ArrayList<String>();
    private final String origin;

    @SuppressWarnings("unchecked")
    private BackendStandIn(int port) throws IOException {
        origin = "http://localhost:" + port;
        Map<String, Object> data = (Map<String, Object>) withOrigin(mapper.readValue(resource("data.json"), Map.class));
        categories = (List<Map<String, Object>>) data.get("categories");
        shops = (List<Map<String, Object>>) data.get("shops");
        products = (List<Map<String, Object>>) data.get("products");
        collections = (Map<String, Object>) data.get("collections");
        users = (List<Map<String, Object>>) data.get("users");
        authCookies = (Map<String, Object>) data.get("authCookies");
        coupons = (List<Map<String, Object>>) data.get("coupons");
        config = (Map<String, Object>) data.get("config");
    }

    /**
     * Starts the stand-in once per JVM (a system property marks it, as test sandboxes load this
     * class more than once) on the port of the system property backend.port (18765 when unset);
     * later calls return at once.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("backend.standin.running") == null) {
            int port = Integer.getInteger("backend.port", DEFAULT_PORT);
            BackendStandIn backend = new BackendStandIn(port);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
            server.createContext("/", backend);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("backend.standin.running", "true");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on http://localhost:" + Integer.getInteger("backend.port", DEFAULT_PORT));
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Answer answer;
            synchronized (this) {
                answer = route(new Call(exchange));
            }
            send(exchange, answer);
        } catch (Exception e) {
            send(exchange, new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    private Answer route(Call call) throws IOException {
        String path = call.path;
        if (path.startsWith(IMG)) {
            byte[] image = resourceBytes("img/" + path.substring(IMG.length()));
            return image == null ? status(404) : new Answer(200, "image/png", image);
        }
        // Bitly's v3 shorten service answers with JSON unless format=txt is asked for; this stub
        // reads only longUrl, ignores any format or access token, and always answers the short
        // link as plain text under this server's origin, numbered from 1 in the order links
        // arrive.
        if (path.equals("/bitly/v3/shorten")) {
            shortLinks.add(call.query("longUrl"));
            return text(200, origin + "/s/" + shortLinks.size());
        }
        if (path.matches("/s/\\d+")) {
            int link = Integer.parseInt(path.substring(3));
            if (link < 1 || link > shortLinks.size()) {
                return status(404);
            }
            call.exchange.getResponseHeaders().set("Location", shortLinks.get(link - 1));
            return status(302);
        }
        if (path.startsWith("/track/campaign/x/track/mobile/")) {
            return campaign(call, path.substring("/track/campaign/x/track/mobile/".length()));
        }
        if (!path.startsWith("/api/")) {
            return status(404);
        }
        String api = path.substring("/api/".length());
        if (api.equals("mobileRoots")) {
            return json(one("Categories", where(categories, "ParentId", 0L)));
        } else if (api.equals("categories")) {
            return json(one("Categories", categories(call)));
        } else if (api.equals("stores")) {
            return json(one("Stores", storesById(call.query("id"))));
        } else if (api.equals("storeMobile")) {
            return json(one("Stores", page(sortShops(shopsFor(call), call.query("sort")), call)));
        } else if (api.equals("storesData")) {
            return json(one("Stores", storesData(call)));
        } else if (api.equals("productsMobile")) {
            return json(one("Products", page(sortProducts(productsFor(call, call.query("storeId")), call.query("sort")), call)));
        } else if (api.equals("productsMobile/detail")) {
            List<Object> found = new ArrayList<Object>();
            for (String id : call.queries("id")) {
                Map<String, Object> product = find(products, "Id", Long.parseLong(id));
                if (product != null) {
                    found.add(withStore(product));
                }
            }
            return json(one("Products", found));
        } else if (api.equals("search/suggest")) {
            return json(suggest(call));
        } else if (api.equals("collections")) {
            return collection(call);
        } else if (api.equals("config")) {
            return json(config);
        } else if (api.equals("auth/token")) {
            return token(call);
        } else if (api.equals("auth/fbToken")) {
            Map<String, Object> user = find(users, "FacebookToken", call.form("token"));
            return user == null ? displayError(400, "Facebook sign-in failed", "No account uses this Facebook login.") : json(login(user));
        } else if (api.equals("authcookie")) {
            Map<String, Object> user = find(users, "UserName", authCookies.get(call.form("authCookie")));
            if (user == null) {
                return displayError(400, "Link expired", "This sign-in link is not valid.");
            }
            Map<String, Object> credentials = new LinkedHashMap<String, Object>();
            credentials.put("UserName", user.get("UserName"));
            credentials.put("Password", user.get("Password"));
            return json(credentials);
        } else if (api.equals("users") && call.method.equals("POST")) {
            return register(call);
        } else if (api.equals("userDevices")) {
            return text(200, "\"registered\"");
        }
        Map<String, Object> user = find(users, "UserName", tokens.get(call.bearer()));
        if (user == null) {
            return displayError(401, "Not signed in", "Please sign in again.");
        }
        String userName = (String) user.get("UserName");
        if (api.equals("currentUser")) {
            return json(currentUser(user));
        } else if (api.equals("currentUser/facebook")) {
            if (find(users, "FacebookToken", call.form("token")) != null) {
                return displayError(400, "Facebook already linked", "This Facebook account is linked to another account.");
            }
            user.put("FacebookToken", call.form("token"));
            user.put("FacebookLinked", Boolean.TRUE);
            return text(200, "\"linked\"");
        } else if (api.startsWith("userpref")) {
            return preference(call, user);
        } else if (api.equals("favoritesMobile")) {
            return favorite(call, userName);
        } else if (api.equals("cartMobile")) {
            return addToBag(call, userName);
        } else if (api.equals("bagCount")) {
            int count = 0;
            for (Map<String, Object> line : bag(userName)) {
                count += ((Number) line.get("Quantity")).intValue();
            }
            return text(200, "{\"BagCount\":" + count + "}");
        } else if (api.equals("calculateDiscounts")) {
            return discounts(call);
        }
        return status(404);
    }

    /**
     * The data names its pictures and pages by path; the answers carry them under this server's
     * origin.
     */
    @SuppressWarnings("unchecked")
    private Object withOrigin(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                entry.setValue(withOrigin(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, withOrigin(list.get(i)));
            }
        } else if (value instanceof String && ((String) value).startsWith("/")) {
            return origin + value;
        }
        return value;
    }

    // Catalogue

    private List<Map<String, Object>> categories(Call call) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>(categories);
        String storeId = call.query("storeId");
        if (storeId != null) {
            Map<String, Object> shop = find(shops, "Id", Long.parseLong(storeId));
            List<?> ids = shop == null ? Collections.emptyList() : (List<?>) shop.get("CategoryIds");
            List<Map<String, Object>> inShop = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> category : found) {
                if (ids.contains(((Number) category.get("Id")).intValue())) {
                    inShop.add(category);
                }
            }
            found = inShop;
        }
        if (call.query("id") != null) {
            return where(found, "Id", Long.parseLong(call.query("id")));
        }
        if (call.query("parentId") != null) {
            return where(found, "ParentId", Long.parseLong(call.query("parentId")));
        }
        return found;
    }

    /**
     * The category and every category below it.
     */
    private Set<Long> subtree(long id) {
        Set<Long> ids = new LinkedHashSet<Long>();
        ids.add(id);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Map<String, Object> category : categories) {
                if (ids.contains(number(category.get("ParentId"))) && ids.add(number(category.get("Id")))) {
                    grew = true;
                }
            }
        }
        return ids;
    }

    private List<Map<String, Object>> productsFor(Call call, String storeId) {
        Set<Long> inCategory = call.query("catId") == null ? null : subtree(Long.parseLong(call.query("catId")));
        String term = call.query("term");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> product : products) {
            if (inCategory != null && !inCategory.contains(number(product.get("CategoryId")))) {
                continue;
            }
            if (storeId != null && number(product.get("StoreId")) != Long.parseLong(storeId)) {
                continue;
            }
            if (term != null && !contains(product.get("Name"), term) && !contains(product.get("Description"), term)) {
                continue;
            }
            found.add(withStore(product));
        }
        return found;
    }

    private List<Map<String, Object>> shopsFor(Call call) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        String fq = call.query("fq");
        for (Map<String, Object> shop : shops) {
            if (fq != null && fq.startsWith("StoreID:") && number(shop.get("Id")) != Long.parseLong(fq.substring(8))) {
                continue;
            }
            String id = String.valueOf(shop.get("Id"));
            boolean named = call.query("term") != null && call.query("catId") == null && contains(shop.get("Name"), call.query("term"));
            if (call.query("catId") == null && call.query("term") == null || named || !productsFor(call, id).isEmpty()) {
                found.add(shop);
            }
        }
        return found;
    }

    private List<Map<String, Object>> storesData(Call call) {
        int perShop = Integer.parseInt(call.query("pps", "3"));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> shop : page(sortShops(shopsFor(call), call.query("sort")), call)) {
            Map<String, Object> withProducts = new LinkedHashMap<String, Object>(shop);
            List<Map<String, Object>> shopProducts = productsFor(call, String.valueOf(shop.get("Id")));
            if (shopProducts.isEmpty() && call.query("term") != null) {
                shopProducts = productsFor(new Call(call, "term"), String.valueOf(shop.get("Id")));
            }
            shopProducts = sortProducts(shopProducts, call.query("psort"));
            withProducts.put("Products", shopProducts.subList(0, Math.min(perShop, shopProducts.size())));
            found.add(withProducts);
        }
        return found;
    }

    private List<Map<String, Object>> storesById(String ids) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                Map<String, Object> shop = find(shops, "Id", Long.parseLong(id.trim()));
                if (shop != null) {
                    found.add(shop);
                }
            }
        }
        return found;
    }

    private List<Map<String, Object>> suggest(Call call) {
        String term = call.query("term", "");
        Set<Long> inCategory = call.query("catId") == null ? null : subtree(Long.parseLong(call.query("catId")));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> shop : shops) {
            if (!contains(shop.get("Name"), term)) {
                continue;
            }
            if (inCategory != null && Collections.disjoint(inCategory, longs((List<?>) shop.get("CategoryIds")))) {
                continue;
            }
            Map<String, Object> suggestion = new LinkedHashMap<String, Object>();
            suggestion.put("Name", shop.get("Name"));
            suggestion.put("StoreDomain", shop.get("StoreDomain"));
            suggestion.put("Type", shop.get("Type"));
            suggestion.put("Id", String.valueOf(shop.get("Id")));
            found.add(suggestion);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private Answer collection(Call call) {
        String key = call.query("name") != null ? call.query("name") : call.query("catId") != null ? call.query("catId") : "home";
        Map<String, Object> collection = (Map<String, Object>) collections.get(key);
        if (collection == null) {
            return status(404);
        }
        Map<String, Object> expanded = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> part : collection.entrySet()) {
            if (part.getValue() instanceof List) {
                List<Object> items = new ArrayList<Object>();
                for (Object item : (List<Object>) part.getValue()) {
                    items.add(expand((Map<String, Object>) item));
                }
                expanded.put(part.getKey(), items);
            } else {
                expanded.put(part.getKey(), part.getValue() == null ? null : expand((Map<String, Object>) part.getValue()));
            }
        }
        return json(expanded);
    }

    /**
     * Collection items name their shop and product by id; the answer carries the objects.
     */
    private Map<String, Object> expand(Map<String, Object> item) {
        Map<String, Object> expanded = new LinkedHashMap<String, Object>(item);
        if (item.get("store") instanceof Number) {
            Map<String, Object> shop = new LinkedHashMap<String, Object>(find(shops, "Id", number(item.get("store"))));
            // Four previews, the shop's product pictures in turn, as the shop tiles show four.
            List<String> pictures = new ArrayList<String>();
            for (Map<String, Object> product : products) {
                if (number(product.get("StoreId")) == number(shop.get("Id"))) {
                    for (Object image : (List<?>) product.get("Images")) {
                        pictures.add((String) ((Map<?, ?>) image).get("ProcessedUrl"));
                    }
                }
            }
            List<String> previews = new ArrayList<String>();
            for (int i = 0; !pictures.isEmpty() && i < 4; i++) {
                previews.add(pictures.get(i % pictures.size()));
            }
            shop.put("PreviewProducts", previews);
            expanded.put("store", shop);
            expanded.put("logo", shop.get("LogoUrl"));
            expanded.put("title", shop.get("Name"));
        }
        if (item.get("product") instanceof Number) {
            Map<String, Object> product = withStore(find(products, "Id", number(item.get("product"))));
            expanded.put("product", product);
            expanded.put("title", product.get("Name"));
        }
        return expanded;
    }

    private Map<String, Object> withStore(Map<String, Object> product) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(product);
        copy.put("Store", find(shops, "Id", number(product.get("StoreId"))));
        return copy;
    }

    private List<Map<String, Object>> sortProducts(List<Map<String, Object>> list, String sort) {
        return sort(list, sort, false);
    }

    private List<Map<String, Object>> sortShops(List<Map<String, Object>> list, String sort) {
        return sort(list, sort, true);
    }

    /**
     * A sort is "Field asc|desc". Shops sort by their lowest price, "StoreName" or
     * "StoreCreateDate"; products by their own fields.
     */
    private List<Map<String, Object>> sort(List<Map<String, Object>> list, String sort, final boolean shops) {
        if (sort != null) {
            String[] parts = sort.trim().split("\\s+");
            final String field = parts[0];
            final String key = !shops ? field : field.equals("StoreName") ? "Name" : "CreateDate";
            Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    if (field.equals("Price")) {
                        return Double.compare(price(a, shops), price(b, shops));
                    }
                    return String.valueOf(a.get(key)).compareToIgnoreCase(String.valueOf(b.get(key)));
                }
            };
            Collections.sort(list, parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? Collections.reverseOrder(order) : order);
        }
        return list;
    }

    private double price(Map<String, Object> item, boolean shop) {
        return shop ? lowestPrice(item) : Double.parseDouble((String) item.get("Price"));
    }

    private double lowestPrice(Map<String, Object> shop) {
        double lowest = Double.MAX_VALUE;
        for (Map<String, Object> product : products) {
            if (number(product.get("StoreId")) == number(shop.get("Id"))) {
                lowest = Math.min(lowest, Double.parseDouble((String) product.get("Price")));
            }
        }
        return lowest;
    }

    /**
     * pgno counts from 1.
     */
    private static <T> List<T> page(List<T> list, Call call) {
        int size = Integer.parseInt(call.query("pgsz", "20"));
        int from = (Integer.parseInt(call.query("pgno", "1")) - 1) * size;
        return from >= list.size() ? new ArrayList<T>() : new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
    }

    // Accounts

    private Answer token(Call call) {
        Map<String, Object> user = find(users, "UserName", call.form("username"));
        // An OAuth 2 token error answer carries an error code such as invalid_grant; this stub
        // answers a wrong grant type, an unknown user and a wrong password alike, with its
        // displayError body and no error field.
        if (!"password".equals(call.form("grant_type")) || user == null || !user.get("Password").equals(call.form("password"))) {
            return displayError(400, "Sign-in failed", "The username or password is not right.");
        }
        return json(login(user));
    }

    private Map<String, Object> login(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, (String) user.get("UserName"));
        Map<String, Object> login = new LinkedHashMap<String, Object>();
        login.put("access_token", token);
        login.put("token_type", "bearer");
        // OAuth 2 gives expires_in as the token's lifetime in seconds, but this stub never ends a
        // token: it stays valid in tokens until the process stops.
        login.put("expires_in", 1209599);
        login.put("userName", user.get("UserName"));
        return login;
    }

    private Answer register(Call call) {
        String email = call.form("Email");
        String name = call.form("Username");
        String password = call.form("Password");
        if (email == null || name == null || password == null || name.isEmpty() || password.isEmpty()) {
            return displayError(400, "Registration failed", "Email, username and password are all needed.");
        }
        if (!EMAIL.matcher(email).matches()) {
            return displayError(400, "Registration failed", "The email address is not valid.");
        }
        if (find(users, "UserName", name) != null) {
            return displayError(400, "Registration failed", "The username " + name + " is taken.");
        }
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("UserId", "u-" + (users.size() + 1));
        user.put("UserName", name);
        user.put("Password", password);
        user.put("Email", email);
        user.put("FacebookLinked", Boolean.FALSE);
        users.add(user);
        return text(200, "\"" + user.get("UserId") + "\"");
    }

    private Map<String, Object> currentUser(Map<String, Object> user) {
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        inner.put("UserId", user.get("UserId"));
        inner.put("UserName", user.get("UserName"));
        Map<String, Object> current = new LinkedHashMap<String, Object>();
        current.put("User", inner);
        current.put("Email", user.get("Email"));
        current.put("IsLockedOut", 0);
        current.put("IsFacebookLinked", Boolean.TRUE.equals(user.get("FacebookLinked")));
        current.put("AdminRole", user.get("AdminRole"));
        return current;
    }

    private Answer preference(Call call, Map<String, Object> user) {
        String userId = (String) user.get("UserId");
        List<Map<String, Object>> stored = preferences.get(userId);
        if (stored == null) {
            stored = new ArrayList<Map<String, Object>>();
            preferences.put(userId, stored);
        }
        if (call.method.equals("PUT")) {
            if (!userId.equals(call.form("User_Id"))) {
                return displayError(403, "Not allowed", "Preferences belong to their own user.");
            }
            Map<String, Object> preference = null;
            for (Map<String, Object> each : stored) {
                if (each.get("Scope").equals(call.form("Scope")) && each.get("Name").equals(call.form("Name"))) {
                    preference = each;
                }
            }
            if (preference == null) {
                preference = new LinkedHashMap<String, Object>();
                stored.add(preference);
            }
            preference.put("Scope", call.form("Scope"));
            preference.put("Name", call.form("Name"));
            preference.put("User_Id", userId);
            preference.put("Value", call.form("Value"));
        }
        return json(one("preferences", stored));
    }

    private Answer favorite(Call call, String userName) {
        Map<String, Set<Long>> mine = favorites.get(userName);
        if (mine == null) {
            mine = new HashMap<String, Set<Long>>();
            for (String kind : new String[]{"product", "store", "category"}) {
                mine.put(kind, new LinkedHashSet<Long>());
            }
            favorites.put(userName, mine);
        }
        if (call.method.equals("POST") || call.method.equals("DELETE")) {
            String kind = call.method.equals("POST") ? call.form("favobject") : call.query("favobject");
            String id = call.method.equals("POST") ? call.form("id") : call.query("id");
            Set<Long> ids = mine.get(kind);
            if (ids == null || id == null) {
                return displayError(400, "Favourite failed", "Unknown favourite.");
            }
            if (call.method.equals("POST")) {
                ids.add(Long.parseLong(id));
            } else {
                ids.remove(Long.parseLong(id));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("Products", mine.get("product"));
        answer.put("Stores", mine.get("store"));
        answer.put("Categories", mine.get("category"));
        return json(answer);
    }

    private List<Map<String, Object>> bag(String userName) {
        List<Map<String, Object>> bag = bags.get(userName);
        if (bag == null) {
            bag = new ArrayList<Map<String, Object>>();
            bags.put(userName, bag);
        }
        return bag;
    }

    @SuppressWarnings("unchecked")
    private Answer addToBag(Call call, String userName) throws IOException {
        Map<String, Object> line = mapper.readValue(call.body, Map.class);
        Map<String, Object> product = find(products, "Id", Long.parseLong(String.valueOf(line.get("ProductId"))));
        int quantity = Integer.parseInt(String.valueOf(line.get("Quantity")));
        if (product == null || quantity < 1) {
            return displayError(400, "Not added to bag", "This product cannot be added.");
        }
        if (quantity > Integer.parseInt((String) product.get("Quantity"))) {
            return displayError(400, "Not added to bag", "Only " + product.get("Quantity") + " left.");
        }
        line.put("ProductId", product.get("Id"));
        line.put("Quantity", quantity);
        bag(userName).add(line);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("Added", quantity);
        answer.put("Lines", bag(userName).size());
        return json(answer);
    }

    /**
     * A known code applies to the products of its shop; an unknown one is invalid.
     */
    private Answer discounts(Call call) {
        String code = call.form("couponCode");
        Map<String, Object> coupon = code == null ? null : find(coupons, "Code", code);
        Map<String, Object> product = find(products, "Id", Long.parseLong(call.form("productId", "0")));
        boolean applies = coupon != null && product != null && number(coupon.get("StoreId")) == number(product.get("StoreId"));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("couponAvailable", applies);
        answer.put("couponDoesNotApply", coupon != null && !applies);
        answer.put("couponInvalid", code != null && coupon == null);
        return json(answer);
    }

    @SuppressWarnings("unchecked")
    private Answer campaign(Call call, String event) throws IOException {
        Map<String, Object> posted = mapper.readValue(call.body, Map.class);
        // The tracker keeps each device's cookies and answers all of them, with what it was sent.
        String device = String.valueOf(posted.get("deviceId"));
        List<Object> cookies = campaignCookies.get(device);
        if (cookies == null) {
            cookies = new ArrayList<Object>();
            campaignCookies.put(device, cookies);
        }
        Object sent = posted.get("cookieList");
        if (sent instanceof List) {
            for (Object cookie : (List<Object>) sent) {
                if (!cookies.contains(cookie)) {
                    cookies.add(cookie);
                }
            }
        }
        cookies.add(event.replace('/', '-') + ":" + posted.get("campaignId"));
        return json(one("cookieList", cookies));
    }

    // Helpers

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> list, String key, long value) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : list) {
            if (number(item.get(key)) == value) {
                found.add(item);
            }
        }
        return found;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> item : list) {
            Object own = item.get(key);
            if (own instanceof Number && value instanceof Number ? number(own) == number(value) : value.equals(own)) {
                return item;
            }
        }
        return null;
    }

    private static long number(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static List<Long> longs(List<?> values) {
        List<Long> longs = new ArrayList<Long>();
        for (Object value : values) {
            longs.add(number(value));
        }
        return longs;
    }

    private static boolean contains(Object text, String part) {
        return text != null && text.toString().toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private Answer json(Object value) {
        try {
            return new Answer(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer text(int status, String text) {
        return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer status(int status) {
        return new Answer(status, "text/plain", new byte[0]);
    }

    private Answer displayError(int status, String title, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("title", title);
        error.put("message", message);
        Answer answer = json(one("displayError", error));
        return new Answer(status, answer.type, answer.body);
    }

    private static void send(HttpExchange exchange, Answer answer) throws IOException {
        int status = answer.status;
        byte[] body = answer.body;
        if (status == 200 && exchange.getRequestMethod().equals("GET")) {
            String etag = "\"" + digest(body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
            // HTTP lets If-None-Match carry several tags, weak tags or *; this stub gives 304 only
            // when the header equals this one strong tag exactly.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                body = new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String digest(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = BackendStandIn.class.getResourceAsStream("/backend/" + name);
        if (in == null) {
            throw new IOException("Missing /backend/" + name);
        }
        return in;
    }

    private static byte[] resourceBytes(String name) throws IOException {
        if (name.contains("..")) {
            return null;
        }
        InputStream in = BackendStandIn.class.getResourceAsStream("/backend/" + name);
        return in == null ? null : readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * One request: its method, path below the host, query, form and headers.
     */
    private static final class Call {
        final String method;
        final String path;
        final byte[] body;
        private final Map<String, List<String>> query;
        private final Map<String, List<String>> form;
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
            body = readAll(exchange.getRequestBody());
            query = parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, List<String>>();
        }

        /**
         * The same call without one query parameter.
         */
        Call(Call call, String without) {
            exchange = call.exchange;
            method = call.method;
            path = call.path;
            body = call.body;
            form = call.form;
            query = new HashMap<String, List<String>>(call.query);
            query.remove(without);
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        String query(String name, String fallback) {
            String value = query(name);
            return value == null ? fallback : value;
        }

        List<String> queries(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        String form(String name) {
            List<String> values = form.get(name);
            return values == null ? null : values.get(0);
        }

        String form(String name, String fallback) {
            String value = form(name);
            return value == null ? fallback : value;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String authorization = header("Authorization");
            return authorization == null || !authorization.toLowerCase(Locale.US).startsWith("bearer ")
                    ? null : authorization.substring(7).trim();
        }

        private static Map<String, List<String>> parse(String text) throws IOException {
            Map<String, List<String>> values = new HashMap<String, List<String>>();
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    if (!values.containsKey(name)) {
                        values.put(name, new ArrayList<String>());
                    }
                    values.get(name).add(value);
                }
            }
            return values;
        }
    }
}
