/*
 * Holds the settings for a video and voice session as a mutable bean that Android can pass between
 * components as a Parcelable. It covers the camera choice, volume, render type, send and receive
 * switches, remote address, codec types and sizes, ports, and voice flags. Callers read and change
 * values through the getters and setters. writeToParcel flattens every field into a Parcel, and
 * the Parcel constructor, reached through CREATOR, rebuilds them in the same fixed order, so the
 * two lists must stay aligned.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VieConfig implements Parcelable {
    /**
     * Field initializers are the defaults an instance gets from the no-argument constructor, for
     * example the front camera, OPENGL rendering and a 640x480 video size. The Parcel constructor
     * overwrites every one of them.
     */
    private boolean usingFrontCamera = true;
    private int volumeLevel = 204;
    private RenderType renderType = RenderType.OPENGL;
    private boolean enableVideoSend = true;
    private boolean enableVideoReceive = true;
    private boolean enableVideo = true;
    private boolean enableVoice = true;
    private String remoteIp = "127.0.0.1";
    private boolean isStatsOn = true;
    private int videoCodecType = 0;
    private int videoCodecSizeWidth = 640;
    private int videoCodecSizeHeight = 480;
    /**
     * The video receive and destination ports both default to 11111, while the voice pair below
     * defaults to 11113, so the two streams start on different ports.
     */
    private int videoReceivePort = 11111;
    private int videoDestinationPort = 11111;
    private boolean videoEnableNack = true;
    private boolean videoEnableRTPDump = false;
    private int voiceCodecType = 0;
    private int voiceReceivePortVoice = 11113;
    private int voiceDestinationPortVoice = 11113;
    private boolean voiceEnableSpeaker = false;
    private boolean voiceEnableAGC = false;
    private boolean voiceEnableAECM = false;
    private boolean voiceEnableNS = false;
    private boolean voiceDebugRecording = false;
    private boolean voiceEnableRTPDump = false;

    /**
     * Leaves every field at its initializer value; callers adjust settings afterwards through the
     * setters.
     */
    public VieConfig() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names. Moving, adding or removing one read without the matching write shifts every
     * later value into the wrong field.
     */
    public VieConfig(Parcel in) {
        // Booleans travel as single bytes: true is written as 1 and read back as 1 != 0, giving
        // true. Any non-zero byte would also read as true.
        this.usingFrontCamera = in.readByte() != 0;
        this.volumeLevel = in.readInt();
        // The enum travels as a Serializable object and is cast back to RenderType; a null
        // renderType written by writeToParcel comes back as null.
        this.renderType = (RenderType) in.readSerializable();
        this.enableVideoSend = in.readByte() != 0;
        this.enableVideoReceive = in.readByte() != 0;
        this.enableVideo = in.readByte() != 0;
        this.enableVoice = in.readByte() != 0;
        // readString returns null when a null remoteIp was written, so this field can come back
        // null even though its default is set.
        this.remoteIp = in.readString();
        this.isStatsOn = in.readByte() != 0;
        this.videoCodecType = in.readInt();
        this.videoCodecSizeWidth = in.readInt();
        this.videoCodecSizeHeight = in.readInt();
        this.videoReceivePort = in.readInt();
        this.videoDestinationPort = in.readInt();
        this.videoEnableNack = in.readByte() != 0;
        this.videoEnableRTPDump = in.readByte() != 0;
        this.voiceCodecType = in.readInt();
        this.voiceReceivePortVoice = in.readInt();
        this.voiceDestinationPortVoice = in.readInt();
        this.voiceEnableSpeaker = in.readByte() != 0;
        this.voiceEnableAGC = in.readByte() != 0;
        this.voiceEnableAECM = in.readByte() != 0;
        this.voiceEnableNS = in.readByte() != 0;
        this.voiceDebugRecording = in.readByte() != 0;
        this.voiceEnableRTPDump = in.readByte() != 0;
    }

    public boolean isUsingFrontCamera() {
        return usingFrontCamera;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public boolean isEnableVideoSend() {
        return enableVideoSend;
    }

    public boolean isEnableVideoReceive() {
        return enableVideoReceive;
    }

    public boolean isEnableVideo() {
        return enableVideo;
    }

    public boolean isEnableVoice() {
        return enableVoice;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public boolean isStatsOn() {
        return isStatsOn;
    }

    public int getVideoCodecType() {
        return videoCodecType;
    }

    public int getVideoCodecSizeWidth() {
        return videoCodecSizeWidth;
    }

    public int getVideoCodecSizeHeight() {
        return videoCodecSizeHeight;
    }

    public int getVideoReceivePort() {
        return videoReceivePort;
    }

    public int getVideoDestinationPort() {
        return videoDestinationPort;
    }

    public boolean isVideoEnableNack() {
        return videoEnableNack;
    }

    public boolean isVideoEnableRTPDump() {
        return videoEnableRTPDump;
    }

    public int getVoiceCodecType() {
        return voiceCodecType;
    }

    public int getVoiceReceivePortVoice() {
        return voiceReceivePortVoice;
    }

    public int getVoiceDestinationPortVoice() {
        return voiceDestinationPortVoice;
    }

    public boolean isVoiceEnableSpeaker() {
        return voiceEnableSpeaker;
    }

    public boolean isVoiceEnableAGC() {
        return voiceEnableAGC;
    }

    public boolean isVoiceEnableAECM() {
        return voiceEnableAECM;
    }

    public boolean isVoiceEnableNS() {
        return voiceEnableNS;
    }

    public boolean isVoiceDebugRecording() {
        return voiceDebugRecording;
    }

    public boolean isVoiceEnableRTPDump() {
        return voiceEnableRTPDump;
    }

    /**
     * Setters store what they are given without range or null checks, so any int volume or a null
     * remote address reaches writeToParcel unchanged.
     */
    public void setUsingFrontCamera(boolean usingFrontCamera) {
        this.usingFrontCamera = usingFrontCamera;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public void setEnableVideoSend(boolean enableVideoSend) {
        this.enableVideoSend = enableVideoSend;
    }

    public void setEnableVideoReceive(boolean enableVideoReceive) {
        this.enableVideoReceive = enableVideoReceive;
    }

    public void setEnableVideo(boolean enableVideo) {
        this.enableVideo = enableVideo;
    }

    public void setEnableVoice(boolean enableVoice) {
        this.enableVoice = enableVoice;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void setStatsOn(boolean isStatsOn) {
        this.isStatsOn = isStatsOn;
    }

    public void setVideoCodecType(int videoCodecType) {
        this.videoCodecType = videoCodecType;
    }

    public void setVideoCodecSizeWidth(int videoCodecSizeWidth) {
        this.videoCodecSizeWidth = videoCodecSizeWidth;
    }

    public void setVideoCodecSizeHeight(int videoCodecSizeHeight) {
        this.videoCodecSizeHeight = videoCodecSizeHeight;
    }

    public void setVideoReceivePort(int videoReceivePort) {
        this.videoReceivePort = videoReceivePort;
    }

    public void setVideoDestinationPort(int videoDestinationPort) {
        this.videoDestinationPort = videoDestinationPort;
    }

    public void setVideoEnableNack(boolean videoEnableNack) {
        this.videoEnableNack = videoEnableNack;
    }

    public void setVideoEnableRTPDump(boolean videoEnableRTPDump) {
        this.videoEnableRTPDump = videoEnableRTPDump;
    }

    public void setVoiceCodecType(int voiceCodecType) {
        this.voiceCodecType = voiceCodecType;
    }

    public void setVoiceReceivePortVoice(int voiceReceivePortVoice) {
        this.voiceReceivePortVoice = voiceReceivePortVoice;
    }

    public void setVoiceDestinationPortVoice(int voiceDestinationPortVoice) {
        this.voiceDestinationPortVoice = voiceDestinationPortVoice;
    }

    public void setVoiceEnableSpeaker(boolean voiceEnableSpeaker) {
        this.voiceEnableSpeaker = voiceEnableSpeaker;
    }

    public void setVoiceEnableAGC(boolean voiceEnableAGC) {
        this.voiceEnableAGC = voiceEnableAGC;
    }

    public void setVoiceEnableAECM(boolean voiceEnableAECM) {
        this.voiceEnableAECM = voiceEnableAECM;
    }

    public void setVoiceEnableNS(boolean voiceEnableNS) {
        this.voiceEnableNS = voiceEnableNS;
    }

    public void setVoiceDebugRecording(boolean voiceDebugRecording) {
        this.voiceDebugRecording = voiceDebugRecording;
    }

    public void setVoiceEnableRTPDump(boolean voiceEnableRTPDump) {
        this.voiceEnableRTPDump = voiceEnableRTPDump;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<VieConfig> CREATOR = new Creator<VieConfig>() {
        @Override
        public VieConfig createFromParcel(Parcel in) {
            return new VieConfig(in);
        }

        @Override
        public VieConfig[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the platform fills when
            // unparceling arrays of configs.
            return new VieConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the flattened contents hold no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire layout and must mirror the reads in the Parcel
        // constructor one for one. Booleans go as bytes and numbers as ints, with a Serializable
        // and a String at their fixed positions.
        dest.writeByte((byte) (this.usingFrontCamera ? 1 : 0));
        dest.writeInt(this.volumeLevel);
        dest.writeSerializable(this.renderType);
        dest.writeByte((byte) (this.enableVideoSend ? 1 : 0));
        dest.writeByte((byte) (this.enableVideoReceive ? 1 : 0));
        dest.writeByte((byte) (this.enableVideo ? 1 : 0));
        dest.writeByte((byte) (this.enableVoice ? 1 : 0));
        dest.writeString(this.remoteIp);
        dest.writeByte((byte) (this.isStatsOn ? 1 : 0));
        dest.writeInt(this.videoCodecType);
        dest.writeInt(this.videoCodecSizeWidth);
        dest.writeInt(this.videoCodecSizeHeight);
        dest.writeInt(this.videoReceivePort);
        dest.writeInt(this.videoDestinationPort);
        dest.writeByte((byte) (this.videoEnableNack ? 1 : 0));
        dest.writeByte((byte) (this.videoEnableRTPDump ? 1 : 0));
        dest.writeInt(this.voiceCodecType);
        dest.writeInt(this.voiceReceivePortVoice);
        dest.writeInt(this.voiceDestinationPortVoice);
        dest.writeByte((byte) (this.voiceEnableSpeaker ? 1 : 0));
        dest.writeByte((byte) (this.voiceEnableAGC ? 1 : 0));
        dest.writeByte((byte) (this.voiceEnableAECM ? 1 : 0));
        dest.writeByte((byte) (this.voiceEnableNS ? 1 : 0));
        dest.writeByte((byte) (this.voiceDebugRecording ? 1 : 0));
        dest.writeByte((byte) (this.voiceEnableRTPDump ? 1 : 0));
    }

    /**
     * Rendering choice carried by renderType. Because it is parcelled through writeSerializable,
     * constants are matched by name when read back.
     */
    public enum RenderType{
        OPENGL,SURFACE,MEDIACODEC
    }
}
