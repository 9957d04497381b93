package com.ixdalio.rx.utils;

import com.ixdalio.rx.network.Network;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads pictures to the server, which keeps them and answers where it serves them.
 */
public class UploadUtil {

    /**
     * The upload's outcome. A Java interface, so implementations may take the message as
     * {@code String} or {@code String?}.
     */
    public interface UploadListener {
        /** @param images the URLs of the uploaded files, joined by ",". */
        void success(String images);

        void fail(String message);
    }

    /**
     * Uploads the files at {@code paths} for the account {@code loginName}, under the category
     * {@code type} ("certificate", "idcard").
     */
    public static void upload(String loginName, String type, List<String> paths, final UploadListener listener) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("loginName", loginName);
        params.put("type", type);
        Map<String, File> files = new LinkedHashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            files.put("file" + i, new File(paths.get(i)));
        }
        Network.INSTANCE.postFiles("file/upload", params, files, new Network.OnResponseStringListener() {
            @Override
            public void onSuccess(String result) {
                listener.success(result);
            }

            @Override
            public void onFailure(int status, String message) {
                listener.fail(message);
            }

            @Override
            public void onError(String message) {
                listener.fail(message);
            }
        });
    }
}
