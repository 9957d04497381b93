/*
 * The stand-in server's calls of part 2: accounts, profile and identity. Stands in, plainly, for
 * the picture-code and SMS gateways, Baidu's OCR and face match: a decodable image is read as the
 * signed-in account's face or as a normal ID card of that account; anything else is refused.
 */
package com.ixdalio.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

final class UserHandlers {

    private UserHandlers() {
    }

    static void register(StandInServer server) {
        server.register("app/protocol", r -> {
            JsonObject protocol = r.state.find("protocols", "type", r.require("type"));
            if (protocol == null) throw new StandInServer.Failure(1, "协议不存在");
            return protocol;
        });
        registerFace(server);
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
        if (!isImage(bytes)) throw new StandInServer.Failure(1, "未检测到人脸");
        return bytes;
    }

    /** A face is the account's own once collected (Add or RealNameAuth). */
    private static JsonObject gatheredUser(StandInServer.Request r) {
        JsonObject user = currentUser(r);
        face(r);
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
