/*
 * The stand-in server's plan calls: the training plans of a user (plans, their courses and
 * chapters, the user's progress in each chapter), the plan ads, the chapter videos (small
 * generated files under /files/), and the page-tracking SDK's events (com.quavevex.bps), which
 * the real app sends to an outside host: here they are kept and a session cookie is set.
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

final class PlanHandlers {

    /** Where the tracking SDK sends its events (the app's bps_event_path setting). */
    static final String EVENT_PATH = "api/event/";

    private PlanHandlers() {
    }

    static void register(StandInServer server) {
        server.register("plan/list", r -> {
            JsonArray plans = new JsonArray();
            for (JsonElement element : r.state.list("plans")) {
                JsonObject plan = element.getAsJsonObject();
                if (!isMember(plan, r.get("login_name"))) continue;
                JsonObject row = copy(plan, "id", "name", "image_url", "status", "end_at", "assess_value", "assess_status");
                if (plan.get("status").getAsInt() == 1) {
                    row.addProperty("plan_finish_progress", format(planProgress(r, plan)));
                } else {
                    row.add("plan_finish_progress", JsonNull.INSTANCE);
                }
                plans.add(row);
            }
            return plans;
        });
        server.register("plan/info", r -> {
            JsonObject plan = plan(r);
            JsonObject info = copy(plan, "id", "name", "show_price");
            JsonArray courses = new JsonArray();
            for (JsonElement element : plan.getAsJsonArray("courses")) {
                JsonObject course = element.getAsJsonObject();
                JsonObject row = copy(course, "id", "name", "image_url_s", "class_hours", "is_required");
                row.addProperty("study_progress", courseProgress(r, plan, course));
                courses.add(row);
            }
            info.add("courses", courses);
            return info;
        });
        server.register("plan/course_info", r -> {
            JsonObject plan = plan(r);
            JsonObject course = course(plan, r.require("course_id"));
            JsonObject info = copy(course, "id", "name", "teacher", "duration", "desc");
            info.addProperty("image_url", text(course, "image_url"));
            JsonArray chapters = new JsonArray();
            for (JsonElement element : course.getAsJsonArray("chapters")) {
                JsonObject chapter = element.getAsJsonObject();
                JsonObject row = copy(chapter, "id", "code", "title", "duration");
                row.addProperty("video", video(r.state, chapter));
                row.add("ppts", new JsonArray());
                row.addProperty("plan_name", text(plan, "name"));
                row.addProperty("course_name", text(course, "name"));
                JsonObject progress = new JsonObject();
                JsonObject saved = progress(r, plan, course, chapter);
                float location = saved == null ? 0 : saved.get("location").getAsFloat();
                progress.addProperty("status", status(chapter, saved));
                progress.addProperty("location", location);
                row.add("study_progress", progress);
                chapters.add(row);
            }
            info.add("chapters", chapters);
            return info;
        });
        server.register("plan/save_progress", r -> {
            JsonObject plan = plan(r);
            JsonObject course = course(plan, r.require("course_id"));
            JsonObject chapter = find(course.getAsJsonArray("chapters"), r.require("chapter_id"));
            if (chapter == null) throw new StandInServer.Failure(1, "章节不存在");
            float location;
            try {
                location = Float.parseFloat(r.require("location"));
            } catch (NumberFormatException e) {
                throw new StandInServer.Failure(1, "进度无效");
            }
            JsonObject saved = progress(r, plan, course, chapter);
            if (saved == null) {
                saved = new JsonObject();
                saved.addProperty("login_name", r.get("login_name"));
                saved.addProperty("plan_id", text(plan, "id"));
                saved.addProperty("course_id", text(course, "id"));
                saved.addProperty("chapter_id", text(chapter, "id"));
                r.state.list("plan_progress").add(saved);
            }
            saved.addProperty("location", location);
            return null;
        });
        server.register("plan/ads", r -> {
            for (JsonElement ad : r.state.list("plan_ads")) picture(r.state, text(ad.getAsJsonObject(), "imageUrl"));
            return r.state.list("plan_ads");
        });
        server.register("__bps_events", r -> r.state.list("bps_events"));

        server.registerRaw(EVENT_PATH, exchange -> {
            String event = exchange.getRequestURI().getPath().substring(("/" + EVENT_PATH).length());
            String body = new String(StandInServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject record = new JsonObject();
            record.addProperty("event", event);
            record.addProperty("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            State state = server.state();
            try {
                record.add("body", JsonParser.parseString(body));
            } catch (RuntimeException e) {
                record.addProperty("body", body);
            }
            synchronized (server) {
                state.list("bps_events").add(record);
            }
            if ("init".equals(event)) {
                exchange.getResponseHeaders().add("Set-Cookie", "bps_sid=" + state.newId() + "; Path=/");
            }
            StandInServer.log(EVENT_PATH + event + " " + body);
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private static boolean isMember(JsonObject plan, String loginName) {
        for (JsonElement name : plan.getAsJsonArray("login_names")) {
            if (name.getAsString().equals(loginName)) return true;
        }
        return false;
    }

    /** The requested plan, refused unless it is one of the user's. */
    private static JsonObject plan(StandInServer.Request r) {
        JsonObject plan = r.state.find("plans", "id", r.require("plan_id"));
        if (plan == null || !isMember(plan, r.get("login_name"))) throw new StandInServer.Failure(1, "培训计划不存在");
        return plan;
    }

    private static JsonObject course(JsonObject plan, String courseId) {
        JsonObject course = find(plan.getAsJsonArray("courses"), courseId);
        if (course == null) throw new StandInServer.Failure(1, "课程不存在");
        return course;
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** The user's saved position in a chapter, or null. */
    private static JsonObject progress(StandInServer.Request r, JsonObject plan, JsonObject course, JsonObject chapter) {
        for (JsonElement element : r.state.list("plan_progress")) {
            JsonObject saved = element.getAsJsonObject();
            if (text(saved, "login_name").equals(r.get("login_name")) && text(saved, "plan_id").equals(text(plan, "id"))
                    && text(saved, "course_id").equals(text(course, "id")) && text(saved, "chapter_id").equals(text(chapter, "id"))) {
                return saved;
            }
        }
        return null;
    }

    /** A chapter is completed once the position reaches its length (seconds). */
    private static String status(JsonObject chapter, JsonObject saved) {
        if (saved == null || saved.get("location").getAsFloat() <= 0) return "not attempted";
        return saved.get("location").getAsFloat() >= chapter.get("length").getAsFloat() ? "completed" : "incomplete";
    }

    /** The percent of a course's chapters completed. */
    private static double courseProgress(StandInServer.Request r, JsonObject plan, JsonObject course) {
        JsonArray chapters = course.getAsJsonArray("chapters");
        if (chapters.size() == 0) return 0;
        int done = 0;
        for (JsonElement chapter : chapters) {
            if ("completed".equals(status(chapter.getAsJsonObject(), progress(r, plan, course, chapter.getAsJsonObject())))) done++;
        }
        return 100.0 * done / chapters.size();
    }

    /** The mean progress of a plan's courses. */
    private static double planProgress(StandInServer.Request r, JsonObject plan) {
        JsonArray courses = plan.getAsJsonArray("courses");
        if (courses.size() == 0) return 0;
        double sum = 0;
        for (JsonElement course : courses) sum += courseProgress(r, plan, course.getAsJsonObject());
        return sum / courses.size();
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /** The chapter video's address; the small file is generated the first time it is asked for. */
    private static String video(State state, JsonObject chapter) {
        String name = text(chapter, "video");
        if (name.isEmpty()) return "";
        String stored = "plan-" + name;
        state.files.computeIfAbsent(stored, key -> {
            // The bytes follow a fixed pattern seeded by the name's hash code, so the address
            // always serves the same 48 KiB download rather than real video data.
            byte[] bytes = new byte[48 * 1024];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + name.hashCode());
            return bytes;
        });
        return "http://127.0.0.1:" + StandInServer.PORT + "/files/" + stored;
    }

    /** An ad's picture under files/: a plain placeholder PNG, generated the first time it is listed. */
    static void picture(State state, String url) {
        if (!url.startsWith("files/")) return;
        state.files.computeIfAbsent(url.substring("files/".length()), name -> {
            BufferedImage image = new BufferedImage(500, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE3F2FD));
            g.fillRect(0, 0, 500, 100);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return png.toByteArray();
        });
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject copy(JsonObject from, String... fields) {
        JsonObject to = new JsonObject();
        for (String field : fields) to.add(field, from.has(field) ? from.get(field) : JsonNull.INSTANCE);
        return to;
    }
}
