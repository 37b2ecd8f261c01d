/*
 * STAND-IN: the backend part of the local replacement server (not the real Beqbe service).
 * Accounts, profiles, categories, cubes, grids, agenda, search, boxes, follows, conversations,
 * alerts, contacts, invites, shares and comments, kept in memory; every answer is computed from
 * what was stored. Routes follow retrofit.BeqbeClient.
 */
package com.tortedex.beqbe.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tortedex.beqbe.stubserver.StubServer.Reply;
import com.tortedex.beqbe.stubserver.StubServer.Req;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Backend {
    private static final int PAGE = 20;

    private final StubServer server;
    private final JsonArray categories;
    private final JsonObject groups;
    /** The picture answered for a profile or cube that has none of its own. */
    private final JsonObject defaultPicture;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> cubes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> boxes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> assets = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** "follower>followed" user id pairs. */
    private final Set<String> follows = new LinkedHashSet<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> alerts = new ArrayList<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private int nextId = 1000;

    Backend(StubServer server, JsonObject seed) {
        this.server = server;
        this.categories = seed.getAsJsonArray("categories");
        this.groups = seed.getAsJsonObject("groups");
        this.defaultPicture = seed.getAsJsonObject("default_picture");
        registerAssets(defaultPicture);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject profile = u.remove("profile").getAsJsonObject();
            addUser(u.get("id").getAsInt(), u.get("email").getAsString(), u.remove("password").getAsString(),
                    u.get("name").getAsString(), "", profile);
        }
        for (JsonElement e : seed.getAsJsonArray("cubes")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("type", "qube");
            c.add("comments", new JsonArray());
            c.addProperty("creator_profile_id", users.get(c.get("creator_user_id").getAsInt()).get("profile_id").getAsInt());
            registerAssets(c);
            cubes.put(c.get("id").getAsInt(), c);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            follows.add(e.getAsString());
        }
        routes();
    }

    private void routes() {
        StubServer s = server;
        s.route("POST", "api/users", this::register);
        s.route("POST", "api/sessions", this::login);
        s.route("POST", "api/sessions/social", this::loginSocial);
        s.route("DELETE", "api/sessions", r -> signedIn(r, u -> {
            tokens.remove(r.token);
            return Reply.empty(204);
        }));
        s.route("POST", "api/passwords", this::recoverPassword);
        s.route("GET", "confirm/{code}", this::confirm);
        s.route("PUT", "api/users/me", r -> signedIn(r, u -> updateUser(u, r.json())));
        s.route("GET", "api/business", r -> signedIn(r, u -> Reply.json(200, obj("profile_id", u.get("profile_id")))));
        s.route("POST", "api/devices", r -> signedIn(r, u -> device(u, r.json(), true)));
        s.route("DELETE", "api/devices", r -> signedIn(r, u -> device(u, r.json(), false)));
        s.route("POST", "api/links", r -> signedIn(r, u -> addLink(u, r.json())));
        s.route("DELETE", "api/links/{id}", r -> signedIn(r, u -> deleteLink(u, r.intParam(1))));

        s.route("GET", "api/profiles/{id}", r -> withUser(r.intParam(1), u -> Reply.json(200, profile(u, r.user))));
        s.route("GET", "api/profiles/slug/{slug}", r -> withUser(profileIdBySlug(r.param(1)), u -> Reply.json(200, profile(u, r.user))));
        s.route("GET", "api/users/{id}/boxes", r -> withUser(r.intParam(1), u -> Reply.json(200, boxesOf(u))));
        s.route("GET", "api/users/{id}/creations", r -> withUser(r.intParam(1), u -> Reply.json(200,
                creations(cubes.values().stream().filter(c -> isQube(c) && creator(c) == id(u)).toList(), r.user))));
        s.route("GET", "api/boxes/{id}/creations", this::boxCreations);
        s.route("GET", "api/users/{id}/followers", r -> withUser(r.intParam(1), u -> Reply.json(200,
                page(people(f -> f.endsWith(">" + id(u)), 0), r.qInt("page", 1), PAGE))));
        s.route("GET", "api/users/{id}/followed", r -> withUser(r.intParam(1), u -> Reply.json(200,
                page(people(f -> f.startsWith(id(u) + ">"), 1), r.qInt("page", 1), PAGE))));
        s.route("POST", "api/users/{id}/follow", r -> signedIn(r, me -> withUser(r.intParam(1), u -> follow(me, u, true))));
        s.route("DELETE", "api/users/{id}/follow", r -> signedIn(r, me -> withUser(r.intParam(1), u -> follow(me, u, false))));
        s.route("GET", "api/contacts", r -> signedIn(r, u -> contacts(u, r.qInt("page", 1), r.qInt("per_page", PAGE))));
        s.route("GET", "api/contacts/check", r -> signedIn(r, u -> checkEmails(u, r.q("emails", ""))));
        s.route("POST", "api/invitations", r -> signedIn(r, u -> invite(u, r.q("emails", ""))));
        s.route("GET", "api/conversations", r -> signedIn(r, u -> Reply.json(200,
                page(conversations(u), r.qInt("page", 1), r.qInt("per_page", PAGE)))));
        s.route("GET", "api/conversations/{user}/messages", r -> signedIn(r, me -> withUser(r.intParam(1), u ->
                Reply.json(200, obj("messages", toArray(messages.stream().filter(m -> between(m, me, u)).toList()))))));
        s.route("POST", "api/messages", r -> signedIn(r, u -> createMessage(u, r.json())));
        s.route("PUT", "api/messages/{id}/read", r -> signedIn(r, u -> markRead(u, r.intParam(1), r.qInt("user_id", 0))));
        s.route("GET", "api/alerts", r -> signedIn(r, u -> Reply.json(200, page(alerts.stream()
                .filter(a -> a.get("user_id").getAsInt() == id(u)).sorted(newestFirst("date")).toList(),
                r.qInt("page", 1), r.qInt("per_page", PAGE)))));

        s.route("GET", "api/categories", r -> Reply.json(200, categories));
        s.route("GET", "api/grid", this::homeGrid);
        s.route("GET", "api/categories/{id}/grid", this::categoryGrid);
        s.route("GET", "api/agenda", this::agenda);
        s.route("GET", "api/search", this::search);
        s.route("GET", "api/qubes/{id}", r -> withCube(r, cubes.get(r.intParam(1)), c -> Reply.json(200, cube(c, r.user))));
        s.route("GET", "api/qubes/slug/{slug}", r -> withCube(r, bySlug(r.param(1)), c -> Reply.json(200, cube(c, r.user))));
        s.route("POST", "api/qubes", r -> signedIn(r, u -> createCube(u, r.json())));
        s.route("PUT", "api/qubes/{id}", r -> signedIn(r, u -> withCube(r, cubes.get(r.intParam(1)), c -> updateCube(u, c, r.json()))));
        s.route("POST", "api/qubes/{id}/comments", r -> signedIn(r, u -> withCube(r, cubes.get(r.intParam(1)), c -> comment(u, c, r.json()))));
        s.route("POST", "api/library_records", r -> signedIn(r, u -> save(u, r.json())));
        s.route("DELETE", "api/library_records/{id}", r -> signedIn(r, u -> unsave(u, r.intParam(1))));
        s.route("POST", "api/shares", this::share);
        s.route("POST", "api/assets", r -> signedIn(r, u -> createAsset(r.json())));
        s.route("GET", "api/ingredients/{id}/webinar", r -> signedIn(r, u -> webinar(r.param(1))));
    }

    // ---------------------------------------------------------------- accounts

    JsonObject userForToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private JsonObject addUser(int id, String email, String password, String name, String group, JsonObject profile) {
        nextId = Math.max(nextId, id + 1);
        String salt = UUID.randomUUID().toString();
        JsonObject u = obj("id", id, "email", email.toLowerCase(Locale.ROOT), "name", name, "group", group,
                "salt", salt, "password_hash", password == null ? "" : hash(salt, password), "confirmed", true,
                "person_type", "natural", "links", new JsonArray(), "devices", new JsonArray(),
                "category_ids", new JsonArray());
        int profileId = profile.has("id") ? profile.get("id").getAsInt() : nextId++;
        nextId = Math.max(nextId, profileId + 1);
        JsonObject pc = obj("id", profileId, "type", "profile", "name", name, "description", str(profile, "description"),
                "slug", profile.has("slug") ? str(profile, "slug") : slug(name, profileId), "privacy_level", 3,
                "creator_user_id", id, "creator_profile_id", profileId, "thumbnail", profile.get("thumbnail"),
                "ingredients", new JsonArray(), "category_ids", new JsonArray(), "tag_list", new JsonArray(),
                "comments", new JsonArray(), "updated_at", now());
        registerAssets(pc);
        cubes.put(profileId, pc);
        u.addProperty("profile_id", profileId);
        int boxId = nextId++;
        boxes.put(boxId, obj("id", boxId, "name", "Saved", "user_id", id, "qube_ids", new JsonArray()));
        u.addProperty("default_box", boxId);
        users.put(id, u);
        return u;
    }

    private Reply register(Req r) {
        JsonObject body = r.json();
        JsonObject u = body.has("user") ? body.getAsJsonObject("user") : new JsonObject();
        String email = str(u, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(u, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
            return Reply.json(422, StubServer.error("invalid", "A valid email and a password of 6 or more characters are needed"));
        }
        if (!password.equals(str(u, "password_confirmation"))) {
            return Reply.json(422, StubServer.error("password_confirmation", "The passwords differ"));
        }
        if (!u.has("terms_of_use") || !u.get("terms_of_use").getAsBoolean()) {
            return Reply.json(422, StubServer.error("terms_of_use", "The terms of use must be accepted"));
        }
        String group = str(u, "group_env");
        JsonObject rules = groups.has(group) ? groups.getAsJsonObject(group) : new JsonObject();
        if (rules.has("email_domain") && !email.endsWith("@" + rules.get("email_domain").getAsString())) {
            return Reply.json(401, StubServer.error("email_restriction", "This group only admits its own email domain"));
        }
        if (byEmail(email) != null) {
            return Reply.json(409, obj("email", "has_already_been_taken"));
        }
        String name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString() : email;
        JsonObject user = addUser(nextId++, email, password, name, group, new JsonObject());
        user.addProperty("locale", str(u, "locale"));
        if (rules.has("confirm_email") && rules.get("confirm_email").getAsBoolean()) {
            String code = UUID.randomUUID().toString();
            user.addProperty("confirmed", false);
            user.addProperty("confirm_code", code);
            // No mail is sent, although the answer tells the app to wait for one; the link is only
            // printed to standard output, and the account cannot sign in until someone opens it.
            System.out.println("[stand-in] confirmation link for " + email + ": " + server.baseUrl() + "confirm/" + code);
            return Reply.json(201, obj("error", "confirm_email"));
        }
        return Reply.json(201, obj("id", id(user), "auth_token", newToken(user)));
    }

    /** Unknown email or wrong password: 200 with a null body, which the app reads as bad credentials. */
    private Reply login(Req r) {
        JsonObject u = byEmail(r.q("email", "").trim().toLowerCase(Locale.ROOT));
        if (u == null || str(u, "password_hash").isEmpty()
                || !hash(str(u, "salt"), r.q("password", "")).equals(str(u, "password_hash"))) {
            return Reply.json(200, JsonNull.INSTANCE);
        }
        if (!u.get("confirmed").getAsBoolean()) {
            return Reply.json(200, StubServer.error("unconfirmed", "Confirm your email address first"));
        }
        JsonObject answer = obj("auth_token", newToken(u), "id", id(u));
        if (!str(u, "group").isEmpty()) {
            answer.addProperty("private_group", str(u, "group"));
        }
        return Reply.json(200, answer);
    }

    /** Google/Facebook account: found by uid, then email, else created (it has no password). */
    private Reply loginSocial(Req r) {
        JsonObject b = r.json();
        String uid = str(b, "uid");
        String email = str(b, "email").toLowerCase(Locale.ROOT);
        if (uid.isEmpty() || email.isEmpty()) {
            return Reply.json(200, StubServer.error("invalid", "The account has no id or email"));
        }
        JsonObject u = users.values().stream().filter(x -> uid.equals(str(x, "uid"))).findFirst().orElse(byEmail(email));
        if (u == null) {
            u = addUser(nextId++, email, null, b.has("name") ? str(b, "name") : email, "", new JsonObject());
            u.addProperty("locale", str(b, "locale"));
        }
        u.addProperty("uid", uid);
        return Reply.json(200, obj("id", id(u), "auth_token", newToken(u), "name", str(u, "name"), "email", str(u, "email")));
    }

    private Reply recoverPassword(Req r) {
        JsonObject b = r.json();
        JsonObject u = byEmail(b.has("user") ? str(b.getAsJsonObject("user"), "email").toLowerCase(Locale.ROOT) : "");
        if (u == null) {
            return Reply.json(401, StubServer.error("user_no_exists", "No account has this email"));
        }
        // No mail goes out, although the answer reports it sent; the code is only stored on the
        // user.
        u.addProperty("reset_code", UUID.randomUUID().toString());
        return Reply.json(200, obj("sent", true));
    }

    private Reply confirm(Req r) {
        for (JsonObject u : users.values()) {
            if (r.param(1).equals(str(u, "confirm_code"))) {
                u.addProperty("confirmed", true);
                u.remove("confirm_code");
                return Reply.json(200, obj("confirmed", true));
            }
        }
        return Reply.json(404, StubServer.error("not_found", "Unknown confirmation code"));
    }

    private Reply updateUser(JsonObject u, JsonObject body) {
        JsonObject in = body.has("user") ? body.getAsJsonObject("user") : new JsonObject();
        for (String k : new String[]{"birthyear", "category_ids", "city", "country", "gender", "person_type", "registration_origin"}) {
            if (in.has(k)) {
                u.add(k, in.get(k));
            }
        }
        return Reply.json(200, obj("user", obj("id", id(u), "name", str(u, "name"), "email", str(u, "email"))));
    }

    private Reply device(JsonObject u, JsonObject body, boolean add) {
        JsonArray devices = u.getAsJsonArray("devices");
        JsonPrimitive token = new JsonPrimitive(str(body, "token"));
        devices.remove(token);
        if (add) {
            if (str(body, "token").isEmpty()) {
                return Reply.json(422, StubServer.error("invalid", "No token"));
            }
            devices.add(token);
            return Reply.json(200, body);
        }
        return Reply.empty(204);
    }

    private Reply addLink(JsonObject u, JsonObject link) {
        if (str(link, "url").isEmpty()) {
            return Reply.json(422, StubServer.error("invalid", "No url"));
        }
        link.addProperty("id", nextId++);
        u.getAsJsonArray("links").add(link);
        return Reply.json(201, link);
    }

    private Reply deleteLink(JsonObject u, int linkId) {
        JsonArray links = u.getAsJsonArray("links");
        for (JsonElement l : links) {
            if (l.getAsJsonObject().get("id").getAsInt() == linkId) {
                links.remove(l);
                return Reply.empty(204);
            }
        }
        return Reply.json(404, StubServer.error("not_found", "No such link"));
    }

    // ---------------------------------------------------------------- people

    /** A user by user id or by profile cube id (ids are unique across both). */
    private JsonObject user(int id) {
        JsonObject u = users.get(id);
        JsonObject c = cubes.get(id);
        return u != null ? u : c != null && "profile".equals(str(c, "type")) ? users.get(creator(c)) : null;
    }

    private JsonObject profile(JsonObject u, JsonObject viewer) {
        JsonObject pc = cubes.get(u.get("profile_id").getAsInt());
        JsonObject personal = new JsonObject();
        for (String k : new String[]{"birthyear", "city", "country", "gender"}) {
            personal.add(k, u.get(k));
        }
        return obj("id", id(pc), "creator_user_id", id(u), "name", str(pc, "name"), "description", str(pc, "description"),
                "thumbnail", thumb(pc, 220), "url", str(pc, "slug"), "followed_by_profile", viewer != null && follows.contains(id(viewer) + ">" + id(u)),
                "category_ids", u.get("category_ids"), "links", u.get("links"), "person_type", str(u, "person_type"),
                "personal_data", personal, "followers_count", people(f -> f.endsWith(">" + id(u)), 0).size());
    }

    /** A user as the app's Friend/Follower lists show one. */
    private JsonObject person(JsonObject u) {
        JsonObject pc = cubes.get(u.get("profile_id").getAsInt());
        return obj("id", id(pc), "user_id", id(u), "name", str(pc, "name"), "thumbnail", thumb(pc, 220));
    }

    /** The users on one side (0 = follower, 1 = followed) of the follow pairs that match. */
    private List<JsonObject> people(Predicate<String> pairs, int side) {
        return follows.stream().filter(pairs).map(f -> users.get(Integer.parseInt(f.split(">")[side])))
                .map(this::person).toList();
    }

    private Reply follow(JsonObject me, JsonObject u, boolean on) {
        String pair = id(me) + ">" + id(u);
        if (id(me) == id(u)) {
            return Reply.json(422, StubServer.error("self", "You cannot follow yourself"));
        }
        if (on == follows.contains(pair)) {
            return on ? Reply.json(422, StubServer.error("already_following", "Already followed"))
                    : Reply.json(404, StubServer.error("not_following", "Not followed"));
        }
        if (!on) {
            follows.remove(pair);
            return Reply.empty(204);
        }
        follows.add(pair);
        alert(id(u), "follow", str(me, "name") + " follows you", me, null);
        return Reply.json(201, person(u));
    }

    private Reply contacts(JsonObject me, int page, int perPage) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String f : follows) {
            String[] p = f.split(">");
            if (Integer.parseInt(p[0]) == id(me)) ids.add(Integer.parseInt(p[1]));
            if (Integer.parseInt(p[1]) == id(me)) ids.add(Integer.parseInt(p[0]));
        }
        return Reply.json(200, page(ids.stream().map(users::get).map(this::person).toList(), page, perPage));
    }

    private Reply checkEmails(JsonObject me, String emails) {
        JsonArray canFollow = new JsonArray();
        JsonArray canInvite = new JsonArray();
        for (String e : emails.split(",")) {
            String email = e.trim().toLowerCase(Locale.ROOT);
            JsonObject u = byEmail(email);
            if (u == null && !email.isEmpty()) {
                canInvite.add(email);
            } else if (u != null && id(u) != id(me) && !follows.contains(id(me) + ">" + id(u))) {
                canFollow.add(person(u));
            }
        }
        return Reply.json(200, obj("can_follow", canFollow, "can_invite_beqbe", canInvite));
    }

    private Reply invite(JsonObject me, String emails) {
        int n = 0;
        for (String e : emails.split(",")) {
            if (!e.isBlank() && byEmail(e.trim().toLowerCase(Locale.ROOT)) == null) {
                invites.add(obj("user_id", id(me), "email", e.trim(), "date", now()));
                n++;
            }
        }
        return Reply.json(200, obj("invited", n));
    }

    // ---------------------------------------------------------------- messages and alerts

    private static boolean between(JsonObject m, JsonObject a, JsonObject b) {
        int s = m.get("sender_id").getAsInt();
        int t = m.get("recipient_id").getAsInt();
        return s == id(a) && t == id(b) || s == id(b) && t == id(a);
    }

    private List<JsonObject> conversations(JsonObject me) {
        Map<Integer, JsonObject> byOther = new LinkedHashMap<>();
        for (JsonObject m : messages) {
            int s = m.get("sender_id").getAsInt();
            int t = m.get("recipient_id").getAsInt();
            if (s != id(me) && t != id(me)) continue;
            JsonObject other = users.get(s == id(me) ? t : s);
            JsonObject conv = byOther.remove(id(other)); // re-put: the map ends in order of last message
            byOther.put(id(other), conv = conv != null ? conv : obj("id", id(other), "conversator", person(other), "unread", false));
            conv.add("text", m.get("text"));
            conv.add("date", m.get("date"));
            if (t == id(me) && m.get("unread").getAsBoolean()) conv.addProperty("unread", true);
        }
        List<JsonObject> latestLast = new ArrayList<>(byOther.values());
        Collections.reverse(latestLast); // newest first, also within one second
        return latestLast;
    }

    private Reply createMessage(JsonObject me, JsonObject body) {
        JsonObject to = body.has("user_id") ? user(body.get("user_id").getAsInt()) : null;
        if (to == null || str(body, "text").isBlank()) {
            return Reply.json(422, StubServer.error("invalid", "A known recipient and a text are needed"));
        }
        JsonObject m = obj("id", nextId++, "sender_id", id(me), "recipient_id", id(to), "text", str(body, "text"),
                "date", now(), "unread", true);
        messages.add(m);
        return Reply.json(201, m);
    }

    /**
     * Without a user id, marks read the message sent to the caller; with one, every message from
     * that user to the caller up to that id (the id may be any message between the two).
     */
    private Reply markRead(JsonObject me, int msgId, int fromUser) {
        JsonObject target = messages.stream().filter(m -> m.get("id").getAsInt() == msgId && (fromUser == 0
                ? m.get("recipient_id").getAsInt() == id(me) : users.containsKey(fromUser) && between(m, me, users.get(fromUser))))
                .findFirst().orElse(null);
        if (target == null) {
            return Reply.json(404, StubServer.error("not_found", "No such message for you"));
        }
        for (JsonObject m : messages) {
            if (m == target && fromUser == 0 || fromUser != 0 && m.get("sender_id").getAsInt() == fromUser
                    && m.get("recipient_id").getAsInt() == id(me) && m.get("id").getAsInt() <= msgId) {
                m.addProperty("unread", false);
            }
        }
        return Reply.json(200, target);
    }

    private void alert(int userId, String kind, String text, JsonObject actor, JsonObject cube) {
        JsonObject a = obj("id", nextId++, "user_id", userId, "kind", kind, "text", text, "unread", true,
                "date", now(), "sender_id", id(actor));
        if (cube != null) {
            a.add("attached_qube", obj("id", id(cube), "name", str(cube, "name"), "slug", str(cube, "slug"), "thumbnail", picture(cube)));
        }
        alerts.add(a);
    }

    // ---------------------------------------------------------------- cubes

    private static boolean isQube(JsonObject c) {
        return "qube".equals(str(c, "type"));
    }

    private static boolean visible(JsonObject c, JsonObject viewer) {
        return c.get("privacy_level").getAsInt() == 3 || viewer != null && creator(c) == id(viewer);
    }

    /** Public qubes of the request's group (none = the open app) and language, newest first. */
    private List<JsonObject> listed(Req r, Predicate<JsonObject> more) {
        String group = r.q("group", "");
        String lang = r.q("lang", "");
        return cubes.values().stream().filter(c -> isQube(c) && visible(c, r.user)
                        && (str(c, "group").isEmpty() || str(c, "group").equals(group))
                        && (lang.isEmpty() || str(c, "locale").isEmpty() || str(c, "locale").equals(lang)))
                .filter(more).sorted(newestFirst("updated_at")).toList();
    }

    private JsonObject bySlug(String slug) {
        return cubes.values().stream().filter(c -> slug.equals(str(c, "slug"))).findFirst().orElse(null);
    }

    private Integer profileIdBySlug(String slug) {
        JsonObject c = bySlug(slug);
        return c == null || !"profile".equals(str(c, "type")) ? -1 : id(c);
    }

    /** A cube as the app reads it, seen by the viewer. */
    private JsonObject cube(JsonObject c, JsonObject viewer) {
        JsonObject o = c.deepCopy();
        o.remove("comments");
        o.addProperty("comments_count", c.getAsJsonArray("comments").size());
        o.addProperty("saved_by_user", viewer != null && savedIn(viewer).contains(id(c)));
        JsonObject pc = cubes.get(c.get("creator_profile_id").getAsInt());
        o.add("creator", obj("id", id(pc), "name", str(pc, "name"), "slug", str(pc, "slug"), "thumbnail", picture(pc)));
        JsonArray similar = new JsonArray();
        Set<Integer> cats = new HashSet<>(ints(c.getAsJsonArray("category_ids")));
        cubes.values().stream().filter(x -> x != c && isQube(x) && visible(x, viewer) && inAny(x, cats))
                .limit(4).forEach(x -> similar.add(obj("attached_qube", obj("id", id(x), "name", str(x, "name"),
                        "slug", str(x, "slug"), "thumbnail", picture(x)))));
        o.add("similar_qubes", similar);
        return o;
    }

    /** A cube as a grid tile; events also carry their date pieces. */
    private JsonObject tile(JsonObject c) {
        JsonObject t = obj("id", id(c), "name", str(c, "name"), "slug", str(c, "slug"), "thumbnail", thumb(c, 400),
                "privacyLevel", c.get("privacy_level"), "month", "", "hour", "", "dayOfMonth", "", "monthNumber", "", "year", "");
        if (c.has("event_at")) {
            ZonedDateTime d = Instant.parse(str(c, "event_at")).atZone(ZoneOffset.UTC);
            t.addProperty("month", d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            t.addProperty("hour", String.format("%02d:%02d", d.getHour(), d.getMinute()));
            t.addProperty("dayOfMonth", String.format("%02d", d.getDayOfMonth()));
            t.addProperty("monthNumber", String.format("%02d", d.getMonthValue()));
            t.addProperty("year", String.valueOf(d.getYear()));
        }
        return t;
    }

    private JsonArray tiles(List<JsonObject> list) {
        return toArray(list.stream().map(this::tile).toList());
    }

    /** The category and the ids of its children. */
    private static Set<Integer> family(JsonObject cat) {
        Set<Integer> ids = new HashSet<>();
        ids.add(id(cat));
        if (cat.has("children")) {
            cat.getAsJsonArray("children").forEach(ch -> ids.add(id(ch.getAsJsonObject())));
        }
        return ids;
    }

    private static boolean inAny(JsonObject c, Set<Integer> catIds) {
        return ints(c.getAsJsonArray("category_ids")).stream().anyMatch(catIds::contains);
    }

    private JsonObject findCategory(JsonArray list, int catId) {
        for (JsonElement e : list) {
            JsonObject cat = e.getAsJsonObject();
            JsonObject found = id(cat) == catId ? cat : cat.has("children") ? findCategory(cat.getAsJsonArray("children"), catId) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The category with its name in the language, when it has a translation to it. */
    private static JsonObject named(JsonObject cat, String lang) {
        JsonObject t = cat.getAsJsonObject("translations");
        if (t == null || !t.has(lang)) return cat;
        JsonObject copy = cat.deepCopy();
        copy.add("name", t.get(lang));
        return copy;
    }

    /** Highlight: the cube flagged "highlight", else the newest; then one row per category that has cubes. */
    private Reply homeGrid(Req r) {
        List<JsonObject> all = listed(r, c -> true);
        JsonArray rows = new JsonArray();
        for (JsonElement e : categories) {
            List<JsonObject> in = all.stream().filter(c -> inAny(c, family(e.getAsJsonObject()))).limit(10).toList();
            if (!in.isEmpty()) rows.add(obj("category", named(e.getAsJsonObject(), r.q("lang", "")), "cubes", tiles(in)));
        }
        JsonObject highlight = all.stream().filter(c -> c.has("highlight")).findFirst().orElse(all.isEmpty() ? null : all.get(0));
        return Reply.json(200, obj("highlight", highlight == null ? null : tile(highlight), "rows", rows));
    }

    private Reply categoryGrid(Req r) {
        JsonObject cat = findCategory(categories, r.intParam(1));
        if (cat == null) {
            return Reply.json(404, StubServer.error("not_found", "No such category"));
        }
        List<JsonObject> in = listed(r, c -> inAny(c, family(cat)));
        return Reply.json(200, obj("highlight", in.isEmpty() ? null : tile(in.get(0)),
                "rows", toArray(List.of(obj("category", named(cat, r.q("lang", "")), "cubes", page(in.stream().map(this::tile).toList(), r.qInt("page", 1), PAGE))))));
    }

    /** Events from "from" (a date or time, ISO) on, earliest first; without it every event. */
    private Reply agenda(Req r) {
        String from = r.q("from", "");
        List<JsonObject> events = listed(r, c -> c.has("event_at") && str(c, "event_at").compareTo(from) >= 0).stream()
                .sorted(Comparator.comparing(c -> str(c, "event_at"))).limit(r.qInt("per_page", 200)).toList();
        return Reply.json(200, tiles(events));
    }

    /** Qubes and profiles whose name, description or tags hold the term. */
    private Reply search(Req r) {
        String term = r.q("q", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = cubes.values().stream().filter(c -> visible(c, r.user)
                        && (str(c, "group").isEmpty() || str(c, "group").equals(r.q("group", "")))
                        && (str(c, "name") + " " + str(c, "description") + " " + c.get("tag_list")).toLowerCase(Locale.ROOT).contains(term))
                .sorted(newestFirst("updated_at")).map(c -> cube(c, r.user)).toList();
        return Reply.json(200, page(found, r.qInt("page", 1), PAGE));
    }

    private Reply updateCube(JsonObject u, JsonObject c, JsonObject body) {
        if (creator(c) != id(u)) {
            return Reply.json(403, StubServer.error("forbidden", "Not your cube"));
        }
        JsonObject in = body.has("qube") ? body.getAsJsonObject("qube") : new JsonObject();
        if (in.has("thumbnail_id")) {
            JsonObject asset = assets.get(in.get("thumbnail_id").getAsInt());
            if (asset == null) {
                return Reply.json(422, StubServer.error("invalid", "Unknown asset"));
            }
            c.add("thumbnail", asset);
        }
        if (in.has("ingredients") || in.has("removed_ingredient_ids")) {
            Reply refused = updateIngredients(c, in);
            if (refused != null) {
                return refused;
            }
        }
        for (String k : new String[]{"name", "description", "privacy_level", "category_ids", "tag_list"}) {
            if (in.has(k)) c.add(k, in.get(k));
        }
        if (in.has("name") && isQube(c)) c.addProperty("slug", slug(str(c, "name"), id(c)));
        c.addProperty("updated_at", now());
        c.addProperty("content_modified_at", now());
        return Reply.json(200, cube(c, u));
    }

    /**
     * The cube's ingredients become the ones sent, in their order: one with a known id is changed
     * by what was sent, one with id 0 (or unknown) is new; those named in removed_ingredient_ids
     * go; the ones not sent stay, after them. Nothing changes when an asset id is unknown.
     */
    private Reply updateIngredients(JsonObject c, JsonObject in) {
        Set<Integer> removed = new HashSet<>(in.has("removed_ingredient_ids") ? ints(in.getAsJsonArray("removed_ingredient_ids")) : List.of());
        Map<Integer, JsonObject> old = new LinkedHashMap<>();
        for (JsonElement e : c.getAsJsonArray("ingredients")) {
            old.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        }
        JsonArray galleries = c.has("galleries") ? c.getAsJsonArray("galleries").deepCopy() : new JsonArray();
        JsonArray ingredients = new JsonArray();
        for (JsonElement e : in.has("ingredients") ? in.getAsJsonArray("ingredients") : new JsonArray()) {
            JsonObject g = e.getAsJsonObject();
            JsonObject known = old.remove(g.has("id") ? g.get("id").getAsInt() : 0);
            JsonObject ing = known != null ? known.deepCopy() : obj("id", nextId++);
            if (removed.contains(id(ing))) {
                continue;
            }
            if (!fillIngredient(ing, g, galleries)) {
                return Reply.json(422, StubServer.error("invalid", "Unknown asset"));
            }
            ingredients.add(ing);
        }
        old.values().stream().filter(ing -> !removed.contains(id(ing))).forEach(ingredients::add);
        c.add("ingredients", ingredients);
        c.add("galleries", galleries);
        return null;
    }

    /**
     * A new qube of the user's, with a name and at least one category. Ingredients name their
     * files by asset id (see fillIngredient).
     */
    private Reply createCube(JsonObject u, JsonObject body) {
        JsonObject in = body.has("qube") ? body.getAsJsonObject("qube") : new JsonObject();
        if (str(in, "name").isBlank()) {
            return Reply.json(422, StubServer.error("name", "A cube needs a name"));
        }
        if (!in.has("category_ids") || in.getAsJsonArray("category_ids").isEmpty()) {
            return Reply.json(422, StubServer.error("category_ids", "A cube needs a category"));
        }
        int id = nextId++;
        JsonArray galleries = new JsonArray();
        JsonArray ingredients = new JsonArray();
        JsonArray given = in.has("ingredients") ? in.getAsJsonArray("ingredients") : new JsonArray();
        for (JsonElement e : given) {
            JsonObject ing = obj("id", nextId++);
            if (!fillIngredient(ing, e.getAsJsonObject(), galleries)) {
                return Reply.json(422, StubServer.error("invalid", "Unknown asset"));
            }
            ingredients.add(ing);
        }
        JsonElement thumbnail = null;
        if (in.has("thumbnail_id")) {
            thumbnail = assets.get(in.get("thumbnail_id").getAsInt());
            if (thumbnail == null) {
                return Reply.json(422, StubServer.error("invalid", "Unknown asset"));
            }
        }
        JsonObject c = obj("id", id, "type", "qube", "name", str(in, "name"), "description", str(in, "description"),
                "slug", slug(str(in, "name"), id), "privacy_level", in.has("privacy_level") ? in.get("privacy_level") : 0,
                "creator_user_id", id(u), "creator_profile_id", u.get("profile_id"), "group", str(u, "group"),
                "category_ids", in.get("category_ids"), "tag_list", in.has("tag_list") ? in.get("tag_list") : new JsonArray(),
                "thumbnail", thumbnail, "galleries", galleries, "ingredients", ingredients, "comments", new JsonArray(),
                "updated_at", now(), "content_modified_at", now());
        cubes.put(id, c);
        return Reply.json(201, obj("id", id, "slug", str(c, "slug")));
    }

    /**
     * Sets an ingredient from what the app sent (g): kind, title, text (empty when a new one lacks
     * them), position and gap as given, and the files its asset ids name: a carousel gets a gallery of its picture, an audio the
     * file host's reference (fp_id) of its file as its text, a video its clip's reference as text and its still (poster_id) in configs.
     * False when an asset id is unknown.
     */
    private boolean fillIngredient(JsonObject ing, JsonObject g, JsonArray galleries) {
        for (String k : new String[]{"kind", "title", "text"}) {
            if (g.has(k) || !ing.has(k)) ing.addProperty(k, str(g, k));
        }
        for (String k : new String[]{"position", "gap"}) {
            if (g.has(k)) ing.add(k, g.get(k));
        }
        JsonObject file = g.has("asset_id") ? assets.get(g.get("asset_id").getAsInt()) : null;
        JsonObject poster = g.has("poster_id") ? assets.get(g.get("poster_id").getAsInt()) : null;
        if (g.has("asset_id") && file == null || g.has("poster_id") && poster == null) {
            return false;
        }
        if (file != null) {
            ing.add("asset", file);
            if ("carousel".equals(str(ing, "kind"))) {
                int galleryId = nextId++;
                JsonArray pictures = new JsonArray();
                pictures.add(file);
                galleries.add(obj("gallery", obj("id", galleryId, "file_names", pictures)));
                ing.addProperty("element_id", galleryId);
                ing.addProperty("element_type", "Gallery");
            } else {
                ing.addProperty("text", str(file, "fp_id"));
            }
        }
        if (poster != null) {
            ing.add("configs", obj("url", str(poster, "fp_id"), "asset", poster));
        }
        return true;
    }

    private Reply comment(JsonObject u, JsonObject c, JsonObject body) {
        String text = body.has("comment") ? str(body.getAsJsonObject("comment"), "text") : "";
        if (text.isBlank()) {
            return Reply.json(422, StubServer.error("invalid", "Empty comment"));
        }
        JsonObject com = obj("id", nextId++, "user_id", id(u), "text", text, "date", now());
        c.getAsJsonArray("comments").add(com);
        if (creator(c) != id(u)) alert(creator(c), "comment", str(u, "name") + " commented", u, c);
        return Reply.json(201, com);
    }

    // ---------------------------------------------------------------- boxes, library, shares, assets

    private Set<Integer> savedIn(JsonObject u) {
        return boxes.values().stream().filter(b -> b.get("user_id").getAsInt() == id(u))
                .flatMap(b -> ints(b.getAsJsonArray("qube_ids")).stream()).collect(Collectors.toSet());
    }

    private JsonArray boxesOf(JsonObject u) {
        return toArray(boxes.values().stream().filter(b -> b.get("user_id").getAsInt() == id(u))
                .map(b -> obj("id", id(b), "name", str(b, "name"), "qubes_count", b.getAsJsonArray("qube_ids").size())).toList());
    }

    private Reply boxCreations(Req r) {
        JsonObject box = boxes.get(r.intParam(1));
        if (box == null) {
            return Reply.json(404, StubServer.error("not_found", "No such box"));
        }
        return Reply.json(200, creations(ints(box.getAsJsonArray("qube_ids")).stream().map(cubes::get).toList(), r.user));
    }

    private JsonArray creations(List<JsonObject> list, JsonObject viewer) {
        return toArray(list.stream().filter(c -> c != null && visible(c, viewer)).sorted(newestFirst("updated_at"))
                .map(c -> obj("id", id(c), "name", str(c, "name"), "slug", str(c, "slug"), "creator_user_id", creator(c),
                        "updated_at", str(c, "updated_at"), "is_public", c.get("privacy_level").getAsInt() == 3,
                        "thumbnail", thumb(c, 400))).toList());
    }

    private Reply save(JsonObject u, JsonObject body) {
        JsonObject rec = body.has("library_record") ? body.getAsJsonObject("library_record") : new JsonObject();
        JsonObject c = rec.has("qube_id") ? cubes.get(rec.get("qube_id").getAsInt()) : null;
        if (c == null || !visible(c, u)) {
            return Reply.json(404, StubServer.error("not_found", "No such cube"));
        }
        if (savedIn(u).contains(id(c))) {
            return Reply.json(422, StubServer.error("already_saved", "Already in your library"));
        }
        boxes.get(u.get("default_box").getAsInt()).getAsJsonArray("qube_ids").add(id(c));
        if (creator(c) != id(u)) alert(creator(c), "save", str(u, "name") + " saved your cube", u, c);
        return Reply.json(201, obj("qube_id", id(c), "box_id", u.get("default_box")));
    }

    private Reply unsave(JsonObject u, int cubeId) {
        boolean removed = false;
        for (JsonObject b : boxes.values()) {
            if (b.get("user_id").getAsInt() == id(u)) {
                removed |= b.getAsJsonArray("qube_ids").remove(new JsonPrimitive(cubeId));
            }
        }
        return removed ? Reply.json(200, obj("qube_id", cubeId)) : Reply.json(404, StubServer.error("not_found", "Not in your library"));
    }

    private Reply share(Req r) {
        JsonObject b = r.json();
        JsonObject c = b.has("qube_id") ? cubes.get(b.get("qube_id").getAsInt()) : null;
        if (c == null) {
            return Reply.json(404, StubServer.error("not_found", "No such cube"));
        }
        shares.add(obj("qube_id", id(c), "platform", str(b, "platform"), "user_id", r.user == null ? null : id(r.user), "date", now()));
        c.addProperty("shares_count", shares.stream().filter(s -> s.get("qube_id").getAsInt() == id(c)).count());
        return Reply.json(201, obj("shares_count", c.get("shares_count")));
    }

    private Reply createAsset(JsonObject body) {
        JsonObject in = body.has("asset") ? body.getAsJsonObject("asset") : new JsonObject();
        if (str(in, "fp_id").isEmpty()) {
            return Reply.json(422, StubServer.error("invalid", "No fp_id"));
        }
        JsonObject a = obj("id", nextId++, "fp_id", str(in, "fp_id"), "content_type", str(in, "content_type"));
        assets.put(id(a), a);
        return Reply.json(201, a);
    }

    /** Stores the assets a seeded cube names (thumbnail, ingredient assets, gallery files). */
    private void registerAssets(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::registerAssets);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("fp_id")) {
                assets.put(id(o), o);
                nextId = Math.max(nextId, id(o) + 1);
            }
            o.entrySet().forEach(x -> registerAssets(x.getValue()));
        }
    }

    private Reply webinar(String ingredientId) {
        for (JsonObject c : cubes.values()) {
            for (JsonElement e : c.getAsJsonArray("ingredients")) {
                JsonObject ing = e.getAsJsonObject();
                if (ingredientId.equals(str(ing, "id")) && str(ing, "kind").startsWith("gotowebinar") && ing.has("configs")) {
                    return Reply.json(200, obj("join_url", str(ing.getAsJsonObject("configs"), "url")));
                }
            }
        }
        return Reply.json(404, StubServer.error("not_found", "No webinar for this ingredient"));
    }

    // ---------------------------------------------------------------- helpers

    interface UserAction {
        Reply run(JsonObject u) throws Exception;
    }

    private Reply signedIn(Req r, UserAction action) throws Exception {
        return r.user == null ? Reply.json(401, StubServer.error("unauthorized", "Sign in first")) : action.run(r.user);
    }

    private Reply withUser(Integer id, UserAction action) throws Exception {
        JsonObject u = id == null ? null : user(id);
        return u == null ? Reply.json(404, StubServer.error("not_found", "No such user")) : action.run(u);
    }

    private Reply withCube(Req r, JsonObject c, UserAction action) throws Exception {
        return c == null || !visible(c, r.user) ? Reply.json(404, StubServer.error("not_found", "No such cube")) : action.run(c);
    }

    private String newToken(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id(u));
        return token;
    }

    private JsonObject byEmail(String email) {
        return users.values().stream().filter(u -> email.equals(str(u, "email"))).findFirst().orElse(null);
    }

    private String thumb(JsonObject c, int size) {
        return server.files.convertUrl(str(picture(c), "fp_id"), size, "crop");
    }

    /** The cube's or profile's own picture, else the default picture. */
    private JsonObject picture(JsonObject c) {
        JsonElement t = c.get("thumbnail");
        return t == null || t.isJsonNull() ? defaultPicture : t.getAsJsonObject();
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static int creator(JsonObject c) {
        return c.get("creator_user_id").getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String hash(String salt, String password) {
        return StubServer.sha256((salt + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String slug(String name, int id) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "") + "-" + id;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Comparator<JsonObject> newestFirst(String dateKey) {
        return Comparator.comparing((JsonObject o) -> str(o, dateKey)).reversed();
    }

    /** Page 1 (or 0) is the first; pages of perPage items. */
    private static JsonArray page(List<JsonObject> list, int page, int perPage) {
        long from = (long) Math.max(page - 1, 0) * perPage;
        return toArray(list.stream().skip(from).limit(perPage).toList());
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> list = new ArrayList<>();
        a.forEach(e -> list.add(e.getAsInt()));
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
