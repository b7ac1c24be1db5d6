package com.av;

/**
 * 远程视频接口
 */
public interface OnRemoteListener extends IAVCallback{
}
