/*
 * The stand-in server's course calls: a course computed from its seeded chapters and
 * sections with the user's purchases, favours and saved progress; a section's address and the
 * checks its playing makes; progress, study status, check-ins, recordings, comments, favours,
 * free enrolment, uploads, section tests; and the stand-in for payment, whose orders stay unpaid
 * until a test's own __pay marks one paid.
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * Each handler reads its parameters from the request and works on lists kept in the shared State,
 * so rows written by one call are seen by later calls. Purchases added by addFreeGoods or __pay
 * decide what bought() allows in info, sectionInfo and saveProgress, and progress rows from
 * saveProgress give info each section's study status. Refusals are thrown as StandInServer.Failure
 * with a code: 2 where user() finds no signed-in caller or the course has expired, and 1 or 3
 * otherwise. Rows are plain JsonObjects built by row() and matched on string fields read through
 * text(), which turns a missing or null field into an empty string.
 */
final class CourseHandlers {

    private CourseHandlers() {
    }

    static void register(StandInServer server) {
        server.register("course/info", CourseHandlers::info);
        server.register("course/sectionInfo", CourseHandlers::sectionInfo);
        server.register("course/saveProgress", CourseHandlers::saveProgress);
        server.register("course/cleanSectionProgress", r -> {
            String user = user(r);
            JsonObject record = progress(r.state, user, r.require("courseId"), r.get("packageId"), r.require("sectionId"));
            if (record != null) r.state.list("progress").remove(record);
            return null;
        });
        server.register("course/submitPlayStatus", CourseHandlers::submitPlayStatus);
        server.register("course/saveSuspendRecord", r -> {
            String user = user(r);
            JsonObject section = section(course(r.state, r.require("courseId")), r.require("sectionId"));
            int time = r.getInt("studyTime", -1);
            if (!rules(section).has("suspendTimeList") || !contains(rules(section).getAsJsonArray("suspendTimeList"), time)) {
                throw new StandInServer.Failure(1, "报到时间点无效");
            }
            JsonObject checkIn = row("userId", user, "courseId", r.get("courseId"), "sectionId", r.get("sectionId"),
                    "packageId", r.get("packageId"), "studyId", r.get("studyId"));
            checkIn.addProperty("studyTime", time);
            r.state.list("checkIns").add(checkIn);
            return null;
        });
        server.register("course/uploadFile", r -> {
            user(r);
            byte[] file = r.files.get("file");
            if (file == null || file.length == 0) throw new StandInServer.Failure(1, "没有收到文件");
            JsonObject uploaded = new JsonObject();
            uploaded.addProperty("name", "recording.mp4");
            uploaded.addProperty("url", r.state.storeFile("recording.mp4", file));
            JsonObject answer = new JsonObject();
            answer.add("file", uploaded);
            return answer;
        });
        server.register("course/submitVideoUrl", r -> {
            JsonObject recording = row("userId", user(r), "courseId", r.require("courseId"), "sectionId", r.get("sectionId"),
                    "chapterId", r.get("chapterId"), "packageId", r.get("packageId"), "videoUrl", r.require("videoUrl"));
            recording.addProperty("playProcess", r.getInt("playProcess", 0));
            r.state.list("recordings").add(recording);
            return null;
        });
        server.register("course/addFreeGoods", r -> {
            String user = user(r);
            JsonObject course = course(r.state, r.require("courseId"));
            if (bool(course, "isShowBuy")) throw new StandInServer.Failure(1, "该课程需购买后学习");
            if (bought(r.state, user, course.get("id").getAsString(), "")) return "已加入学习";
            r.state.list("purchases").add(row("userId", user, "courseId", course.get("id").getAsString()));
            return "加入学习成功";
        });
        server.register("course/sectionTest", CourseHandlers::sectionTests);
        server.register("comment/add", r -> {
            user(r);
            String content = r.get("content").trim();
            if (content.isEmpty()) throw new StandInServer.Failure(1, "评论内容不能为空");
            JsonObject comment = row("id", r.state.newId(), "itemId", r.require("id"), "type", r.require("type"),
                    "nickName", r.get("nickName").isEmpty() ? r.get("loginName") : r.get("nickName"), "content", content,
                    "createTime", String.valueOf(System.currentTimeMillis()));
            r.state.list("comments").add(comment);
            return null;
        });
        server.register("comment/list", r -> {
            JsonArray comments = new JsonArray();
            JsonArray all = r.state.list("comments");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject comment = all.get(i).getAsJsonObject();
                if (text(comment, "itemId").equals(r.get("id")) && text(comment, "type").equals(r.get("type"))) comments.add(comment);
            }
            JsonObject answer = new JsonObject();
            answer.add("comments", comments);
            return answer;
        });
        server.register("app/addFavor", r -> {
            String user = user(r);
            if (favor(r.state, user, r.require("id"), r.require("type")) != null) throw new StandInServer.Failure(1, "已收藏");
            r.state.list("favors").add(row("userId", user, "loginName", r.get("loginName"), "id", r.get("id"), "type", r.get("type")));
            return null;
        });
        server.register("app/removeFavor", r -> {
            JsonObject favor = favor(r.state, user(r), r.require("id"), r.require("type"));
            if (favor == null) throw new StandInServer.Failure(1, "未收藏");
            r.state.list("favors").remove(favor);
            return null;
        });
        // The user's favours of a type, joined with the courses' names and images.
        server.register("app/favorList", r -> {
            String user = user(r);
            JsonArray answer = new JsonArray();
            for (JsonElement e : r.state.list("favors")) {
                JsonObject favor = e.getAsJsonObject();
                if (!text(favor, "userId").equals(user) || !text(favor, "type").equals(r.get("type"))) continue;
                JsonObject course = course(r.state, text(favor, "id"));
                answer.add(row("id", text(course, "id"), "name", text(course, "name"), "imageUrl", text(course, "imageUrl")));
            }
            return answer;
        });
        server.register("payment/courseOrder", r -> {
            String user = user(r);
            JsonObject course = course(r.state, r.require("courseId"));
            JsonObject order = row("id", r.state.newId(), "userId", user, "courseId", course.get("id").getAsString());
            order.addProperty("paid", false);
            r.state.list("orders").add(order);
            return order.get("id").getAsString();
        });
        server.register("payment/orderStatus", r -> {
            JsonObject order = r.state.find("orders", "id", r.require("orderId"));
            if (order == null || !text(order, "userId").equals(user(r))) throw new StandInServer.Failure(1, "订单不存在");
            return bool(order, "paid") ? "paid" : "unpaid";
        });
        // A test's own call: marks an order paid, as a real payment would.
        server.register("__pay", r -> {
            JsonObject order = r.state.find("orders", "id", r.require("orderId"));
            if (order == null) throw new StandInServer.Failure(1, "订单不存在");
            order.addProperty("paid", true);
            r.state.list("purchases").add(row("userId", text(order, "userId"), "courseId", text(order, "courseId")));
            return null;
        });
    }

    private static Object info(StandInServer.Request r) {
        String user = r.get("user_id");
        JsonObject course = course(r.state, r.require("courseId"));
        String validUntil = text(course, "validUntil");
        if (!validUntil.isEmpty() && LocalDate.parse(validUntil).isBefore(LocalDate.now())) {
            throw new StandInServer.Failure(2, "课程已过期");
        }
        String courseId = course.get("id").getAsString();
        String packageId = r.get("packageId");
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "imageUrl", "description", "price", "isShowBuy"}) {
            answer.add(key, course.get(key));
        }
        String preview = text(course, "preview");
        if (!preview.isEmpty()) answer.addProperty("preview", media(r.state, preview));
        answer.addProperty("isBuy", !user.isEmpty() && bought(r.state, user, courseId, packageId));
        answer.addProperty("isFavor", favor(r.state, user, courseId, "course") != null);
        answer.addProperty("studyId", user.isEmpty() ? "" : "study-" + user + "-" + courseId);
        if (course.has("chapters")) {
            JsonArray chapters = new JsonArray();
            for (JsonElement c : course.getAsJsonArray("chapters")) {
                JsonObject chapter = c.getAsJsonObject();
                JsonObject chapterAnswer = row("id", text(chapter, "id"), "name", text(chapter, "name"));
                JsonArray sections = new JsonArray();
                for (JsonElement s : chapter.getAsJsonArray("sections")) {
                    JsonObject section = s.getAsJsonObject();
                    JsonObject sectionAnswer = row("id", text(section, "id"), "name", text(section, "name"),
                            "video", media(r.state, text(section, "video")));
                    sectionAnswer.add("duration", section.get("duration"));
                    sectionAnswer.add("isFreePlay", section.get("isFreePlay"));
                    JsonObject record = progress(r.state, user, courseId, packageId, text(section, "id"));
                    sectionAnswer.addProperty("studyTime", record == null ? 0 : record.get("studyTime").getAsInt());
                    sectionAnswer.addProperty("studyStatus", record == null ? "未学习" : bool(record, "finished") ? "已学完" : "学习中");
                    sections.add(sectionAnswer);
                }
                chapterAnswer.add("sections", sections);
                chapters.add(chapterAnswer);
            }
            answer.add("chapters", chapters);
        }
        if (course.has("courseIds")) {
            JsonArray courses = new JsonArray();
            for (JsonElement id : course.getAsJsonArray("courseIds")) {
                JsonObject inner = course(r.state, id.getAsString());
                courses.add(row("id", text(inner, "id"), "name", text(inner, "name"), "type", text(inner, "type")));
            }
            answer.add("courses", courses);
        }
        return answer;
    }

    /** The section's address and checks; only a bought course's sections, or free ones. */
    private static Object sectionInfo(StandInServer.Request r) {
        String user = r.get("user_id");
        JsonObject course = course(r.state, r.require("courseId"));
        JsonObject section = section(course, r.require("sectionId"));
        if (!bool(section, "isFreePlay") && !bought(r.state, user, course.get("id").getAsString(), r.get("packageId"))) {
            throw new StandInServer.Failure(1, "请先购买课程");
        }
        JsonObject rules = rules(section);
        JsonObject answer = new JsonObject();
        answer.addProperty("video", media(r.state, text(section, "video")));
        for (String key : new String[]{"takeTimeList", "suspendTimeList", "questionTimeList", "screenRecordTimeList"}) {
            answer.add(key, rules.has(key) ? rules.get(key) : new JsonArray());
        }
        answer.addProperty("screenRecordDuration", rules.has("screenRecordDuration") ? rules.get("screenRecordDuration").getAsInt() : 0);
        answer.addProperty("showProgressBar", rules.has("showProgressBar") ? rules.get("showProgressBar").getAsInt() : 1);
        answer.addProperty("faceVerifyLimitTime", rules.has("faceVerifyLimitTime") ? rules.get("faceVerifyLimitTime").getAsInt() : 0);
        // Forbidden times are kept as times of day; the answer gives today's ranges in milliseconds.
        JsonArray slots = new JsonArray();
        if (rules.has("forbiddenTimes")) {
            for (JsonElement e : rules.getAsJsonArray("forbiddenTimes")) {
                JsonObject slot = new JsonObject();
                slot.addProperty("startDate", todayAt(text(e.getAsJsonObject(), "from")));
                slot.addProperty("endDate", todayAt(text(e.getAsJsonObject(), "to")));
                slots.add(slot);
            }
        }
        answer.add("inValidTimeSlot", slots);
        return answer;
    }

    /** Keeps the seconds played; a section played to within 5 s of its end is finished for good. */
    private static Object saveProgress(StandInServer.Request r) {
        String user = user(r);
        JsonObject course = course(r.state, r.require("courseId"));
        if (!bought(r.state, user, course.get("id").getAsString(), r.get("packageId"))) {
            throw new StandInServer.Failure(1, "请先购买课程");
        }
        String sectionId = r.require("sectionId");
        JsonObject section = section(course, sectionId);
        int played = r.getInt("playProcess", -1);
        if (played < 0) throw new StandInServer.Failure(1, "进度无效");
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(r.require("startTime"));
        } catch (ParseException e) {
            throw new StandInServer.Failure(1, "开始时间无效");
        }
        JsonObject record = progress(r.state, user, r.get("courseId"), r.get("packageId"), sectionId);
        if (record == null) {
            record = row("userId", user, "courseId", r.get("courseId"), "packageId", r.get("packageId"), "sectionId", sectionId);
            record.addProperty("finished", false);
            r.state.list("progress").add(record);
        }
        record.addProperty("studyTime", played);
        record.addProperty("startTime", r.get("startTime"));
        if (played + 5 >= section.get("duration").getAsInt()) record.addProperty("finished", true);
        return null;
    }

    /**
     * Keeps the seconds studied of each section (the most reported); once the user's total for
     * the course passes the course's daily limit, study is blocked (status 1).
     */
    private static Object submitPlayStatus(StandInServer.Request r) {
        String user = user(r);
        String sectionId = r.require("sectionId");
        int studyTime = r.getInt("studyTime", -1);
        if (studyTime < 0) throw new StandInServer.Failure(3, "学习时长无效");
        JsonObject course = null;
        for (JsonElement c : r.state.list("courses")) {
            if (c.getAsJsonObject().has("chapters") && findSection(c.getAsJsonObject(), sectionId) != null) course = c.getAsJsonObject();
        }
        if (course == null) throw new StandInServer.Failure(3, "章节不存在");
        String courseId = text(course, "id");
        JsonObject status = null;
        int total = 0;
        for (JsonElement e : r.state.list("studyStatus")) {
            JsonObject row = e.getAsJsonObject();
            if (!text(row, "userId").equals(user) || !text(row, "courseId").equals(courseId)) continue;
            if (text(row, "sectionId").equals(sectionId)) status = row;
            else total += row.get("studyTime").getAsInt();
        }
        if (status == null) {
            status = row("userId", user, "courseId", courseId, "sectionId", sectionId);
            status.addProperty("studyTime", 0);
            r.state.list("studyStatus").add(status);
        }
        status.addProperty("studyTime", Math.max(studyTime, status.get("studyTime").getAsInt()));
        total += status.get("studyTime").getAsInt();
        if (course.has("dailyStudyLimit") && total > course.get("dailyStudyLimit").getAsInt()) {
            throw new StandInServer.Failure(1, "今日学习时长已达上限，请明天再来学习");
        }
        return null;
    }

    /** The course's tests in data order, each with the user's attempts, best score and attempts left. */
    private static Object sectionTests(StandInServer.Request r) {
        String user = user(r);
        JsonObject course = course(r.state, r.require("courseId"));
        JsonArray tests = new JsonArray();
        if (course.has("tests")) {
            for (JsonElement e : course.getAsJsonArray("tests")) {
                JsonObject test = e.getAsJsonObject();
                int attempts = 0;
                int best = 0;
                for (JsonElement a : r.state.list("testAttempts")) {
                    JsonObject attempt = a.getAsJsonObject();
                    if (text(attempt, "userId").equals(user) && text(attempt, "courseId").equals(text(course, "id"))
                            && text(attempt, "testId").equals(text(test, "id"))) {
                        attempts++;
                        best = Math.max(best, attempt.get("score").getAsInt());
                    }
                }
                int maxTimes = test.get("maxTimes").getAsInt();
                JsonObject answer = row("id", text(test, "id"), "name", text(test, "name"));
                answer.add("sort", test.get("sort"));
                answer.add("needFaceVerify", test.get("needFaceVerify"));
                answer.addProperty("examStatus", attempts == 0 ? 0 : 2);
                answer.addProperty("isPass", best >= 60 ? 1 : 0);
                answer.addProperty("highestScore", best);
                answer.addProperty("remainExamTimes", maxTimes < 0 ? -1 : Math.max(0, maxTimes - attempts));
                tests.add(answer);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("courseSections", tests);
        return answer;
    }

    /** The signed-in user's id (the default argument), refusing a caller signed out. */
    private static String user(StandInServer.Request r) {
        String user = r.get("user_id");
        if (user.isEmpty()) throw new StandInServer.Failure(2, "请先登录");
        return user;
    }

    private static JsonObject course(State state, String id) {
        JsonObject course = state.find("courses", "id", id);
        if (course == null) throw new StandInServer.Failure(1, "课程不存在");
        return course;
    }

    private static JsonObject section(JsonObject course, String id) {
        JsonObject section = findSection(course, id);
        if (section == null) throw new StandInServer.Failure(1, "章节不存在");
        return section;
    }

    private static JsonObject findSection(JsonObject course, String id) {
        if (!course.has("chapters")) return null;
        for (JsonElement c : course.getAsJsonArray("chapters")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("sections")) {
                if (text(s.getAsJsonObject(), "id").equals(id)) return s.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject rules(JsonObject section) {
        return section.has("rules") ? section.getAsJsonObject("rules") : new JsonObject();
    }

    /** Bought on its own, or as part of the package it is studied in. */
    private static boolean bought(State state, String user, String courseId, String packageId) {
        for (JsonElement e : state.list("purchases")) {
            JsonObject purchase = e.getAsJsonObject();
            String bought = text(purchase, "courseId");
            if (text(purchase, "userId").equals(user) && (bought.equals(courseId) || (!packageId.isEmpty() && bought.equals(packageId)))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject favor(State state, String user, String id, String type) {
        for (JsonElement e : state.list("favors")) {
            JsonObject favor = e.getAsJsonObject();
            if (text(favor, "userId").equals(user) && text(favor, "id").equals(id) && text(favor, "type").equals(type)) return favor;
        }
        return null;
    }

    private static JsonObject progress(State state, String user, String courseId, String packageId, String sectionId) {
        for (JsonElement e : state.list("progress")) {
            JsonObject record = e.getAsJsonObject();
            if (text(record, "userId").equals(user) && text(record, "courseId").equals(courseId)
                    && text(record, "packageId").equals(packageId) && text(record, "sectionId").equals(sectionId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * The address a seeded video is served from. Its bytes are made here: the start of an MP4
     * (an empty "ftyp" box) naming the video, as a placeholder no player here decodes.
     */
    private static String media(State state, String name) {
        if (name.isEmpty()) return "";
        state.files.computeIfAbsent(name, n -> {
            byte[] tag = ("ftypisom" + n).getBytes(StandardCharsets.US_ASCII);
            byte[] bytes = new byte[tag.length + 4];
            bytes[3] = (byte) bytes.length;
            System.arraycopy(tag, 0, bytes, 4, tag.length);
            return bytes;
        });
        return "http://127.0.0.1:" + StandInServer.PORT + "/files/" + name;
    }

    private static long todayAt(String time) {
        return Date.from(LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()).getTime();
    }

    private static boolean contains(JsonArray array, int value) {
        return array.contains(new JsonPrimitive(value));
    }

    private static boolean bool(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject row(String... keysAndValues) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) row.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }
}
