/*
 * Broadcasts messages to every Android Handler registered in one static list that all BaseHandler
 * instances share. Handlers join through addSelf and leave through removeSelf or clear, and each
 * static sendMsg overload queues a message on every listed handler, so a handler gets broadcasts
 * only between registration and removal.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class BaseHandler extends Handler{
    
    protected Context context;
    private final static String TAG = "BaseHandler";
    /**
     * Shared by all instances and the static senders; every access below locks this list, so a
     * broadcast never iterates while another thread adds or removes.
     */
    private final static List<Handler> handlers = new Vector<Handler>();
    
    /**
     * 消息
     */
    public BaseHandler() {
        super();
    }
    
    /**
     * 消息
     * @param callback
     */
    public BaseHandler(Callback callback) {
        super(callback);
    }
    
    /**
     * 发送空消息
     * @param what
     */
    public static void sendMsg(int what){
        if (handlers.size() > 0){
            synchronized (handlers) {
                for (Handler handler: handlers){
                    handler.sendEmptyMessage(what);
                }
            }
        }
    }
    
    /**
     * 发送消息obj
     * @param what
     * @param obj
     */
    public static void sendMsg(int what, Object obj){
        if (handlers.size() > 0){
            synchronized (handlers) {
                for (Handler handler: handlers){
                    // A new Message is built for each handler, since one Message object cannot sit
                    // in two queues at once.
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * 发送消息msg
     * @param message
     */
    public static void sendMsg(Message message){
        if (handlers.size() > 0){
            synchronized (handlers) {
                for (Handler handler: handlers){
                    // 每个handler发送一份副本，同一Message不能重复入队
                    handler.sendMessage(Message.obtain(message));
                }
            }
        }
    }
    /**
     * 添加自己
     * @param handler
     */
    public void addSelf(Handler handler){
        synchronized (handlers) {
            handlers.add(handler);
        }
    }
    /**
     * 清空所有handler
     */
    public void clear(){
        synchronized (handlers) {
            handlers.clear();
        }
    }
    
    /**
     * 删除自己
     * @param handler
     */
    public boolean removeSelf(Handler handler){
        synchronized (handlers) {
            // Clears that handler's pending messages and callbacks first, even if it was never
            // registered, so nothing queued earlier is delivered after removal.
            handler.removeCallbacksAndMessages(null);
            if (handlers.size() > 0){
                // Returns false when the handler was not in the list.
                return handlers.remove(handler);
            }
        }
        return false;
    }

}
