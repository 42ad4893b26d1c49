/*
 * Maps a face-analysis reply: a list of entries, each with a face rectangle and a set of scores
 * for eight emotions.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MSResult {
    @SerializedName("data")
    @Expose
    public List<DataBean> data;

    /**
     * The nested classes are static, so Gson can create them without an outer instance.
     */
    public static class DataBean {

        @SerializedName("faceRectangle")
        @Expose
        public FaceRectangleBean faceRectangle;
        @SerializedName("scores")
        @Expose
        public ScoresBean scores;

        /**
         * top and left give the rectangle's corner and width and height its size, all as ints; a
         * missing key reads as 0.
         */
        public static class FaceRectangleBean {
            @SerializedName("top")
            @Expose
            public int top;
            @SerializedName("left")
            @Expose
            public int left;
            @SerializedName("width")
            @Expose
            public int width;
            @SerializedName("height")
            @Expose
            public int height;
        }

        /**
         * Holds one double per emotion key; a score missing from the JSON reads as 0.0, so absence
         * and a real zero cannot be told apart.
         */
        public static class ScoresBean {
            @SerializedName("anger")
            @Expose
            public double anger;
            @SerializedName("contempt")
            @Expose
            public double contempt;
            @SerializedName("disgust")
            @Expose
            public double disgust;
            @SerializedName("fear")
            @Expose
            public double fear;
            @SerializedName("happiness")
            @Expose
            public double happiness;
            @SerializedName("neutral")
            @Expose
            public double neutral;
            @SerializedName("sadness")
            @Expose
            public double sadness;
            @SerializedName("surprise")
            @Expose
            public double surprise;
        }
    }
}
