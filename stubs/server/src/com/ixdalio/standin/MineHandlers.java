/*
 * The stand-in server's calls behind the Mine tab: its user info and counts, my courses by page,
 * messages (categories, lists, read marks, details), exam papers with the user's exam records,
 * documents (their files made at first listing and served under /files/) with their columns, and the tab's ads.
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The handlers read the shared State's lists and match rows to the caller by the loginName
 * parameter rather than by a signed-in user_id; of the handlers here, only user/info refuses an
 * unknown user, with code 2. A message belongs to a user when its loginName is empty or equal to
 * theirs, and it counts as read once that name is in its readBy array, which message/read adds to
 * without duplicates. My courses are sorted stably so that rows with progress below 100 come ahead
 * of finished ones, then cut into pages of PAGE_SIZE, so page 2 gives rows 10 to 19. Document
 * files are put into State.files only if absent, so the first listing fixes their bytes.
 */
final class MineHandlers {

    /** Rows of one page of my courses. */
    static final int PAGE_SIZE = 10;

    private MineHandlers() {
    }

    static void register(StandInServer server) {
        server.register("user/info", MineHandlers::info);
        server.register("user/myCourse", MineHandlers::myCourse);
        server.register("message/category", MineHandlers::messageCategory);
        server.register("message/list", r -> {
            String loginName = r.get("loginName");
            JsonArray answer = new JsonArray();
            for (JsonObject message : messagesOf(r.state, loginName)) {
                if (message.get("type").getAsString().equals(r.get("type"))) answer.add(messageRow(message, loginName));
            }
            return answer;
        });
        server.register("message/read", r -> {
            JsonObject message = message(r);
            JsonArray readBy = message.getAsJsonArray("readBy");
            JsonPrimitive loginName = new JsonPrimitive(r.get("loginName"));
            if (!readBy.contains(loginName)) readBy.add(loginName);
            return null;
        });
        server.register("message/info", r -> messageRow(message(r), r.get("loginName")));
        server.register("paper/list", MineHandlers::paperList);
        server.register("document/list", MineHandlers::documentList);
        server.register("document/columns", r -> r.state.list("documentColumns"));
        // The Mine tab's ads, their pictures and links served here.
        server.register("ad/mine", r -> {
            JsonArray answer = new JsonArray();
            for (JsonElement element : r.state.list("ads")) {
                JsonObject ad = element.getAsJsonObject().deepCopy();
                PlanHandlers.picture(r.state, ad.get("imageUrl").getAsString());
                ad.addProperty("linkUrl", "http://127.0.0.1:" + StandInServer.PORT + "/" + ad.get("linkUrl").getAsString());
                answer.add(ad);
            }
            return answer;
        });
        // Test-only: sets the given fields of a user (the value "null" as JSON null), and answers the user.
        server.register("__setUser", r -> {
            JsonObject user = r.state.find("users", "loginName", r.require("loginName"));
            if (user == null) throw new StandInServer.Failure(1, "用户不存在");
            r.params.forEach((key, value) -> {
                if (!key.equals("loginName")) user.add(key, value.equals("null") ? JsonNull.INSTANCE : new JsonPrimitive(value));
            });
            return user;
        });
    }

    private static Object info(StandInServer.Request r) {
        String loginName = r.get("loginName");
        JsonObject user = r.state.find("users", "loginName", loginName);
        if (user == null) throw new StandInServer.Failure(2, "登录已过期，请重新登录");
        JsonObject userInfo = UserHandlers.answer(r, user);
        JsonObject count = new JsonObject();
        count.addProperty("course", ofUser(r.state, "myCourses", loginName).size());
        int classes = 0;
        for (JsonElement element : r.state.list("classes")) {
            if (element.getAsJsonObject().getAsJsonArray("members").contains(new JsonPrimitive(loginName))) classes++;
        }
        count.addProperty("classNum", classes);
        count.addProperty("examNum", ofUser(r.state, "examRecords", loginName).size());
        int unread = 0;
        for (JsonObject message : messagesOf(r.state, loginName)) {
            if (!isRead(message, loginName)) unread++;
        }
        count.addProperty("message", unread);
        int favors = 0;
        for (JsonElement element : r.state.list("favors")) {
            if (element.getAsJsonObject().get("userId").getAsString().equals(user.get("id").getAsString())) favors++;
        }
        count.addProperty("favor", favors);
        JsonObject answer = new JsonObject();
        answer.add("userInfo", userInfo);
        answer.add("count", count);
        return answer;
    }

    /** The user's courses, those being studied first, joined with the courses' names and images. */
    private static Object myCourse(StandInServer.Request r) {
        List<JsonObject> rows = ofUser(r.state, "myCourses", r.get("loginName"));
        rows.sort(Comparator.comparing(row -> row.get("progress").getAsInt() >= 100));
        int page = Math.max(1, r.getInt("page", 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            JsonObject row = rows.get(i);
            String courseId = row.get("courseId").getAsString();
            JsonObject course = r.state.find("courses", "id", courseId);
            JsonObject entity = new JsonObject();
            entity.addProperty("id", courseId);
            entity.add("name", (course != null && course.has("name") ? course : row).get("name"));
            entity.add("imageUrl", course != null && course.has("imageUrl") ? course.get("imageUrl") : row.get("imageUrl"));
            entity.add("progress", row.get("progress"));
            list.add(entity);
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        answer.addProperty("total", rows.size());
        return answer;
    }

    /** The categories the user has messages in, in the data file's order, with unread counts. */
    private static Object messageCategory(StandInServer.Request r) {
        String loginName = r.get("loginName");
        List<JsonObject> messages = messagesOf(r.state, loginName);
        JsonArray answer = new JsonArray();
        for (JsonElement element : r.state.list("messageCategories")) {
            JsonObject category = element.getAsJsonObject();
            String type = category.get("type").getAsString();
            JsonObject newest = null;
            int unread = 0;
            for (JsonObject message : messages) {
                if (!message.get("type").getAsString().equals(type)) continue;
                if (newest == null) newest = message;
                if (!isRead(message, loginName)) unread++;
            }
            if (newest == null) continue;
            JsonObject row = category.deepCopy();
            row.add("content", newest.get("title"));
            row.addProperty("newCount", unread);
            answer.add(row);
        }
        return answer;
    }

    private static Object paperList(StandInServer.Request r) {
        JsonArray papers = new JsonArray();
        for (JsonElement element : r.state.list("papers")) {
            if (element.getAsJsonObject().get("type").getAsString().equals(r.require("type"))) papers.add(element);
        }
        JsonArray records = new JsonArray();
        for (JsonObject record : ofUser(r.state, "examRecords", r.get("loginName"))) {
            JsonObject row = record.deepCopy();
            row.remove("loginName");
            records.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("papers", papers);
        answer.add("records", records);
        return answer;
    }

    /** The column's documents of the type; each one's text is served as its file. */
    private static Object documentList(StandInServer.Request r) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : r.state.list("documents")) {
            JsonObject document = element.getAsJsonObject();
            if (!document.get("columnId").getAsString().equals(r.get("columnId"))
                    || !document.get("type").getAsString().equals(r.get("type"))) continue;
            String file = "doc-" + document.get("id").getAsString() + "." + document.get("ext").getAsString();
            r.state.files.computeIfAbsent(file, name -> document.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
            JsonObject row = new JsonObject();
            row.add("id", document.get("id"));
            row.add("name", document.get("name"));
            row.addProperty("url", "http://127.0.0.1:" + StandInServer.PORT + "/files/" + file);
            answer.add(row);
        }
        return answer;
    }

    private static JsonObject message(StandInServer.Request r) {
        JsonObject message = r.state.find("messages", "id", r.require("messageId"));
        if (message == null || !visible(message, r.get("loginName"))) throw new StandInServer.Failure(1, "消息不存在");
        return message;
    }

    /** The messages to everyone and to the user, newest first. */
    private static List<JsonObject> messagesOf(State state, String loginName) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement element : state.list("messages")) {
            if (visible(element.getAsJsonObject(), loginName)) messages.add(element.getAsJsonObject());
        }
        messages.sort(Comparator.comparing((JsonObject m) -> m.get("createTime").getAsLong()).reversed());
        return messages;
    }

    private static boolean visible(JsonObject message, String loginName) {
        String to = message.get("loginName").getAsString();
        return to.isEmpty() || to.equals(loginName);
    }

    private static boolean isRead(JsonObject message, String loginName) {
        return message.getAsJsonArray("readBy").contains(new JsonPrimitive(loginName));
    }

    private static JsonObject messageRow(JsonObject message, String loginName) {
        JsonObject row = new JsonObject();
        row.add("messageId", message.get("id"));
        row.add("title", message.get("title"));
        row.add("content", message.get("content"));
        row.addProperty("createTime", message.get("createTime").getAsString());
        row.addProperty("isRead", isRead(message, loginName));
        return row;
    }

    /** The rows of list [key] whose loginName is the user's. */
    private static List<JsonObject> ofUser(State state, String key, String loginName) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : state.list(key)) {
            JsonElement owner = element.getAsJsonObject().get("loginName");
            if (owner != null && owner.getAsString().equals(loginName)) rows.add(element.getAsJsonObject());
        }
        return rows;
    }
}
