/*
 * The stand-in server's user calls: accounts, profile and identity. Stands in, plainly, for
 * the picture-code and SMS gateways, Baidu's OCR and face match: a decodable image is read as the
 * signed-in account's face or as a normal ID card of that account; anything else is refused.
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

/**
 * Registers the user calls on the server: each handler reads the request's arguments, checks them
 * against the shared data tree in State, and either answers JSON or throws a Failure with a status
 * and a message. The answer to the picture code is kept per type and mobile, and smsCode issues an
 * SMS code only when that answer matches. signUp, the SMS path of signIn and checkSmsCode each use
 * up the SMS code, and resetPassword needs the mobile that checkSmsCode has marked as verified.
 * The signed-in account is found by the user_id argument. face/verify, face/scanVerify and
 * face/videoVerify need a face collected first by face/add or face/realNameAuth.
 */
final class UserHandlers {

    private static final Random RANDOM = new Random();

    private UserHandlers() {
    }

    static void register(StandInServer server) {
        server.register("app/protocol", r -> {
            JsonObject protocol = r.state.find("protocols", "type", r.require("type"));
            if (protocol == null) throw new StandInServer.Failure(1, "协议不存在");
            return protocol;
        });
        registerCodes(server);
        registerAccount(server);
        registerProfile(server);
        registerIdCard(server);
        registerFace(server);
    }

    /** The user as the app reads it: without password and face, with the accounts of its mobile. */
    static JsonObject answer(StandInServer.Request r, JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("faceUrl");
        JsonArray accounts = new JsonArray();
        String mobile = text(user, "mobile");
        for (JsonElement element : r.state.list("users")) {
            JsonObject other = element.getAsJsonObject();
            if (!mobile.isEmpty() && mobile.equals(text(other, "mobile"))) {
                JsonObject account = new JsonObject();
                account.add("id", other.get("id"));
                account.add("login_name", other.get("loginName"));
                account.add("nick_name", other.get("nickName"));
                account.add("avatar_url", other.get("avatarUrl"));
                accounts.add(account);
            }
        }
        copy.add("accountList", accounts);
        return copy;
    }

    /** A state map under [key] of the data tree, created empty. */
    private static JsonObject table(StandInServer.Request r, String key) {
        if (!r.state.data.has(key)) r.state.data.add(key, new JsonObject());
        return r.state.data.getAsJsonObject(key);
    }

    private static void registerCodes(StandInServer server) {
        // A picture of a small sum; its answer is kept per mobile and flow.
        server.register("app/imageCode", r -> {
            String mobile = r.require("mobile");
            int a = RANDOM.nextInt(9) + 1;
            int b = RANDOM.nextInt(9) + 1;
            table(r, "imageCodes").addProperty(r.get("type") + ":" + mobile, String.valueOf(a + b));
            BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE3F2FD));
            g.fillRect(0, 0, 100, 40);
            g.setColor(new Color(0x1565C0));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString(a + "+" + b + "=?", 12, 28);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            String base64 = Base64.getEncoder().encodeToString(png.toByteArray());
            int cut = base64.length() / 2;
            JsonObject code = new JsonObject();
            code.addProperty("code", base64.substring(0, cut) + r.get("tokenId") + base64.substring(cut));
            return code;
        });
        // Test-only: the answer of the picture code kept for a mobile and flow.
        server.register("__imageCode", r -> text(table(r, "imageCodes"), r.get("type") + ":" + r.require("mobile")));
        // Test-only: one stored user as the server keeps it.
        server.register("__user", r -> r.state.find("users", "id", r.require("id")));
        // The SMS gateway: the code is kept for the check and logged.
        server.register("app/smsCode", r -> {
            String mobile = r.require("mobile");
            String type = r.get("type");
            String expected = text(table(r, "imageCodes"), type + ":" + mobile);
            if (expected.isEmpty() || !expected.equals(r.get("imageCode"))) throw new StandInServer.Failure(1, "图形验证码错误");
            table(r, "imageCodes").remove(type + ":" + mobile);
            boolean registered = r.state.find("users", "mobile", mobile) != null;
            if ("register".equals(type) && registered) throw new StandInServer.Failure(1, "该手机号已注册");
            if (!"register".equals(type) && !registered) throw new StandInServer.Failure(1, "该手机号未注册");
            String sms = String.format("%06d", RANDOM.nextInt(1000000));
            r.state.smsCodes.put(mobile, sms);
            table(r, "smsTypes").addProperty(mobile, type);
            // Unlike a real SMS gateway, no text message is sent: the code is only written to the
            // server log and kept in smsCodes for takeSms.
            StandInServer.log("SMS to " + mobile + " (" + type + "): " + sms);
            return "";
        });
        server.register("user/checkSmsCode", r -> {
            String mobile = r.require("mobile");
            takeSms(r, mobile, r.get("type"), r.require("smsCode"));
            table(r, "verifiedMobiles").addProperty(mobile, true);
            return null;
        });
    }

    /** Checks and uses up the SMS code of [mobile] in the [type] flow. */
    private static void takeSms(StandInServer.Request r, String mobile, String type, String code) {
        if (!code.equals(r.state.smsCodes.get(mobile)) || !type.equals(text(table(r, "smsTypes"), mobile))) {
            throw new StandInServer.Failure(1, "短信验证码错误");
        }
        r.state.smsCodes.remove(mobile);
    }

    private static void registerAccount(StandInServer server) {
        server.register("user/signUp", r -> {
            String mobile = r.require("loginName");
            if (r.state.find("users", "loginName", mobile) != null) throw new StandInServer.Failure(1, "该手机号已注册");
            String password = r.require("password");
            if (password.length() < 6) throw new StandInServer.Failure(1, "密码不能少于6位");
            takeSms(r, mobile, "register", r.require("smsCode"));
            JsonObject platform = r.state.find("platforms", "id", r.get("webPlatformId"));
            JsonObject user = new JsonObject();
            user.addProperty("id", r.state.newId());
            user.addProperty("loginName", mobile);
            user.addProperty("password", password);
            user.addProperty("nickName", r.require("nickName"));
            user.addProperty("realName", "");
            user.addProperty("mobile", mobile);
            for (String field : new String[]{"avatarUrl", "sex", "signature", "idCard", "cardFrontPhotoUrl", "cardBackPhotoUrl", "userType"}) {
                user.addProperty(field, "");
            }
            user.addProperty("uploadIdCard", 0);
            user.addProperty("isInternal", false);
            user.addProperty("isGatherFace", 0);
            user.addProperty("isNeedUpdate", false);
            user.addProperty("isUpdateTitle", true);
            JsonArray platforms = new JsonArray();
            if (platform != null) {
                JsonObject own = new JsonObject();
                own.addProperty("platformId", text(platform, "id"));
                own.addProperty("platformName", text(platform, "name"));
                platforms.add(own);
                user.addProperty("activePlatform", text(platform, "id"));
            }
            user.add("platforms", platforms);
            r.state.list("users").add(user);
            return answer(r, user);
        });
        // By SMS code, by account switch (an id and no password), or by login name and password.
        server.register("user/signIn", r -> {
            String loginName = r.get("loginName");
            String id = r.get("id");
            String password = r.get("password");
            JsonObject user;
            if (!r.get("smsCode").isEmpty()) {
                takeSms(r, loginName, "login", r.get("smsCode"));
                user = r.state.find("users", "mobile", loginName);
                if (user == null) throw new StandInServer.Failure(1, "该手机号未注册");
            } else if (!id.isEmpty() && password.isEmpty()) {
                JsonObject current = currentUser(r);
                user = r.state.find("users", "id", id);
                if (user == null || !text(user, "loginName").equals(loginName)
                        || !text(user, "mobile").equals(text(current, "mobile"))) {
                    throw new StandInServer.Failure(1, "无权切换到该账号");
                }
            } else {
                user = r.state.find("users", "loginName", loginName);
                if (user == null) user = r.state.find("users", "mobile", loginName);
                if (user == null || password.isEmpty() || !password.equals(text(user, "password"))) {
                    throw new StandInServer.Failure(1, "用户名或密码错误");
                }
            }
            return answer(r, user);
        });
        server.register("user/resetPassword", r -> {
            String mobile = r.require("mobile");
            if (!table(r, "verifiedMobiles").has(mobile)) throw new StandInServer.Failure(1, "请先验证手机号");
            String password = r.require("password");
            if (password.length() < 8) throw new StandInServer.Failure(1, "新密码不能少于8位");
            table(r, "verifiedMobiles").remove(mobile);
            for (JsonElement element : r.state.list("users")) {
                JsonObject user = element.getAsJsonObject();
                if (mobile.equals(text(user, "mobile"))) user.addProperty("password", password);
            }
            return null;
        });
    }

    /** The signed-in account, which must be the one [loginName] names. */
    private static JsonObject ownUser(StandInServer.Request r) {
        JsonObject user = currentUser(r);
        if (!text(user, "loginName").equals(r.require("loginName"))) throw new StandInServer.Failure(2, "登录已过期，请重新登录");
        return user;
    }

    private static void registerProfile(StandInServer server) {
        server.register("file/upload", r -> {
            currentUser(r);
            if (r.files.isEmpty()) throw new StandInServer.Failure(1, "没有上传文件");
            StringBuilder urls = new StringBuilder();
            for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
                if (urls.length() > 0) urls.append(',');
                urls.append(r.state.storeFile(r.get("type") + ".jpg", file.getValue()));
            }
            return urls.toString();
        });
        server.register("user/updateInfo", r -> {
            JsonObject user = ownUser(r);
            for (String field : new String[]{"nickName", "signature", "realName", "idCard", "mobile"}) {
                if (!r.get(field).isEmpty()) user.addProperty(field, r.get(field));
            }
            if (!r.get("userType").isEmpty()) {
                for (String field : new String[]{"userType", "certificateUrl", "personalCertificateUrl", "graduationCertificateUrl", "familyRegisterUrl"}) {
                    user.addProperty(field, r.get(field));
                }
            }
            return answer(r, user);
        });
        server.register("user/updateAvatar", r -> {
            JsonObject user = ownUser(r);
            byte[] avatar = r.files.get("avatar");
            if (!isImage(avatar)) throw new StandInServer.Failure(1, "头像不是图片");
            user.addProperty("avatarUrl", r.state.storeFile("avatar.jpg", avatar));
            return answer(r, user);
        });
        server.register("user/updateSex", r -> {
            JsonObject user = ownUser(r);
            String sex = r.require("sex");
            if (!sex.equals("M") && !sex.equals("F")) throw new StandInServer.Failure(1, "性别有误");
            user.addProperty("sex", sex);
            return answer(r, user);
        });
        server.register("user/updatePlatform", r -> {
            JsonObject user = ownUser(r);
            String platformId = r.require("platformId");
            boolean own = false;
            for (JsonElement platform : user.getAsJsonArray("platforms")) {
                own |= platformId.equals(text(platform.getAsJsonObject(), "platformId"));
            }
            if (!own) throw new StandInServer.Failure(1, "不属于该平台");
            user.addProperty("activePlatform", platformId);
            return answer(r, user);
        });
    }

    private static void registerIdCard(StandInServer server) {
        server.register("baidu/token", r -> {
            String token = "standin-" + r.state.newId();
            table(r, "ocrTokens").addProperty(token, true);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("expires_in", 2592000);
            return answer;
        });
        // The OCR: a decodable image reads as a normal ID card of the signed-in account.
        server.register("baidu/idcard", r -> {
            if (!table(r, "ocrTokens").has(r.get("access_token"))) throw new StandInServer.Failure(1, "Invalid access token");
            JsonObject user = currentUser(r);
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(r.get("image"));
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("log_id", Long.parseLong(r.state.newId()));
            JsonObject words = new JsonObject();
            // Baidu's ID card OCR reads the printed name, number and dates from the photo. Here,
            // any image the JDK can decode comes back as normal, whatever the picture shows. The
            // front side is filled from the signed-in account's realName and idCard, and the back
            // side from fixed values.
            if (!isImage(bytes)) {
                answer.addProperty("image_status", "non_idcard");
            } else {
                answer.addProperty("image_status", "normal");
                if ("front".equals(r.get("id_card_side"))) {
                    words.add("姓名", words(text(user, "realName")));
                    words.add("公民身份号码", words(text(user, "idCard")));
                } else {
                    words.add("签发机关", words("邢台市公安局"));
                    words.add("签发日期", words("20200101"));
                    words.add("失效日期", words("20400101"));
                }
            }
            answer.add("words_result", words);
            return answer;
        });
        server.register("user/submitIdCard", r -> {
            JsonObject user = currentUser(r);
            JsonObject front = JsonParser.parseString(r.require("frontJson")).getAsJsonObject();
            JsonObject back = JsonParser.parseString(r.require("backJson")).getAsJsonObject();
            if (!"normal".equals(text(front, "image_status")) || !"normal".equals(text(back, "image_status"))) {
                throw new StandInServer.Failure(1, "身份证照片无法识别");
            }
            user.addProperty("cardFrontPhotoUrl", r.require("frontUrl"));
            user.addProperty("cardBackPhotoUrl", r.require("backUrl"));
            return null;
        });
    }

    private static JsonObject words(String value) {
        JsonObject words = new JsonObject();
        words.addProperty("words", value);
        return words;
    }

    /** The account the default arguments name; status 2 when there is none. */
    static JsonObject currentUser(StandInServer.Request r) {
        JsonObject user = r.state.find("users", "id", r.get("user_id"));
        if (user == null) throw new StandInServer.Failure(2, "登录已过期，请重新登录");
        return user;
    }

    static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Whether the bytes are an image the JDK can decode. */
    static boolean isImage(byte[] bytes) {
        try {
            return bytes != null && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The face in the request's base64 "image", refused when it is not a picture. */
    private static byte[] face(StandInServer.Request r) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(r.require("image"));
        } catch (IllegalArgumentException e) {
            bytes = null;
        }
        // Any image the JDK can decode counts as a face here, whereas face detection looks for a
        // face in the picture.
        if (!isImage(bytes)) throw new StandInServer.Failure(1, "未检测到人脸");
        return bytes;
    }

    /** A face is the account's own once collected (Add or RealNameAuth). */
    private static JsonObject gatheredUser(StandInServer.Request r) {
        JsonObject user = currentUser(r);
        face(r);
        // The new picture is never compared with the stored faceUrl, unlike a face match, which
        // scores how alike two faces are. Having collected a face is the only check.
        if (user.get("isGatherFace").getAsInt() != 1) throw new StandInServer.Failure(1, "尚未采集人脸，请先进行实名认证");
        return user;
    }

    private static void registerFace(StandInServer server) {
        server.register("face/add", r -> {
            JsonObject user = currentUser(r);
            user.addProperty("faceUrl", r.state.storeFile("face.jpg", face(r)));
            user.addProperty("isGatherFace", 1);
            return null;
        });
        server.register("face/realNameAuth", r -> {
            JsonObject user = currentUser(r);
            String name = r.require("userName");
            String idCard = r.require("idcard");
            if (idCard.length() != 18) throw new StandInServer.Failure(1, "身份证号码有误");
            user.addProperty("faceUrl", r.state.storeFile("face.jpg", face(r)));
            user.addProperty("realName", name);
            user.addProperty("idCard", idCard);
            user.addProperty("isGatherFace", 1);
            return null;
        });
        server.register("face/verify", r -> {
            gatheredUser(r);
            return null;
        });
        server.register("face/scanVerify", r -> {
            JsonObject user = gatheredUser(r);
            String token = r.require("authSignData");
            JsonObject scans = r.state.data.has("faceScans") ? r.state.data.getAsJsonObject("faceScans") : new JsonObject();
            scans.addProperty(token, text(user, "id"));
            r.state.data.add("faceScans", scans);
            return null;
        });
        server.register("face/videoVerify", r -> {
            JsonObject user = gatheredUser(r);
            JsonObject record = new JsonObject();
            record.addProperty("userId", text(user, "id"));
            for (String key : new String[]{"courseId", "sectionId", "playPosition", "packageId", "setId"}) {
                record.addProperty(key, r.get(key));
            }
            r.state.list("faceRecords").add(record);
            return null;
        });
    }
}
