package com.ixdalio.planmodulekotlin.entities;

import com.ixdalio.qx.download.entity.DownloadItem;

import java.util.ArrayList;

/**
 * A chapter of a plan course. {@link #downloadItem} stays null until the chapter's download
 * state is known, and is read before it is set.
 */
public class Chapter {
    public String id = "";
    /** The chapter's code; download records carry it as course_code. */
    public String code;
    public String title;
    public String duration;
    /** The address played: the server's video, or the downloaded file once there is one. */
    public String video;
    public ArrayList<String> ppts = new ArrayList<>();
    /** The plan and course the chapter belongs to, named as the download records group them. */
    public String plan_name;
    public String course_name;
    public StudyProgress study_progress = new StudyProgress();
    public transient DownloadItem downloadItem;

    public String getVideoUrl() {
        return video;
    }

    public static class StudyProgress {
        /** "not attempted", "incomplete" or "completed"; null when never studied. */
        public String status;
        /** The position reached, in seconds. */
        public Float location;
    }
}
