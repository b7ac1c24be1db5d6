package com.av;

/**
 * 事件监听接口
 */
public interface OnEventNotifyListener extends  IEventNotify{
}
