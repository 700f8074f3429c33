/*
 * Owns one Handler on the main looper and passes each message it receives to the registered
 * filters. A filter pairs a list of message codes with a callback. A filter with a null or empty
 * list gets every message; otherwise it gets only messages whose what is in its list. Callers take
 * codes from getFreeMessageCode and send through getMainHandler.
 */
package com.jieli.camera168.tool;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HandlerManage {
    private static final String TAG = "HandlerManage";
    private static volatile HandlerManage instance;
    private Handler mMainHandler;
    private Set<HandlerFilter> mFilterSet;
    /**
     * Shared counter that starts at -1, so the first code handed out is 0; release() resets it to
     * -1.
     */
    private static int sMessageCode = -1;
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = 0;

    /**
     * Iterating over a copy lets a callback register or unregister filters while messages are
     * dispatched. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            int messageCode = msg.what;
            if (mFilterSet != null) {
                Set<HandlerFilter> tempSet;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tempSet = new ArraySet<>();
                    tempSet.addAll(mFilterSet);
                } else {
                    tempSet = new HashSet<>(mFilterSet);
                }
                for (HandlerFilter filter : tempSet) {
                    List<Integer> messageCodeList = filter.getMessageCodeList();
                    OnMessageCallback onMessageCallback = filter.getOnMessageCallback();
                    // Example: a filter with codes [2, 5] skips a message with what 3, while a
                    // filter with no codes handles it.
                    if ((messageCodeList != null && messageCodeList.size() != 0) && !messageCodeList.contains(messageCode)) {
                        continue;
                    }
                    if (onMessageCallback != null) {
                        onMessageCallback.handleMessage(msg);
                    }
                }
            }
            return false;
        }
    };

    private HandlerManage() {
        mMainHandler = new Handler(Looper.getMainLooper(), mCallback);
    }

    public static HandlerManage getInstance() {
        if (instance == null) {
            synchronized (HandlerManage.class) {
                if (instance == null) {
                    instance = new HandlerManage();
                }
            }
        }
        return instance;
    }

    /**
     * Pre-increment returns 0, 1, 2 and so on; the counter is static and shared by all callers.
     */
    public static int getFreeMessageCode() {
        return ++sMessageCode;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public void registerHandlerFilter(HandlerFilter handlerFilter) {
        if (handlerFilter != null) {
            if (mFilterSet == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mFilterSet = new ArraySet<>();
                } else {
                    mFilterSet = new HashSet<>();
                }
            }
            mFilterSet.add(handlerFilter);
        }
    }

    public void unregisterHandlerFilter(HandlerFilter handlerFilter) {
        if (handlerFilter != null && mFilterSet != null) {
            mFilterSet.remove(handlerFilter);
        }
    }

    /**
     * A Handler obtained before release still sends to this old instance, whose filter set is now
     * null, so those messages are ignored.
     */
    public void release() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mFilterSet != null) {
            mFilterSet.clear();
            mFilterSet = null;
        }
        sMessageCode = -1;
        instance = null;
    }

    public interface OnMessageCallback {
        void handleMessage(Message msg);
    }

    public static class HandlerFilter {
        private List<Integer> messageCodeList;
        private OnMessageCallback mOnMessageCallback;

        /**
         * With no code, the filter matches every message.
         */
        public HandlerFilter() {
            this(null);
        }

        /**
         * A null code leaves the list null, which also means the filter matches every message.
         */
        public HandlerFilter(Integer messageCode) {
            addMessageCode(messageCode);
        }

        public HandlerFilter addMessageCode(Integer messageCode) {
            if (messageCode != null) {
                if (messageCodeList == null) {
                    messageCodeList = new ArrayList<>();
                }
                messageCodeList.add(messageCode);
            }
            return this;
        }

        /**
         * The given list object itself is stored, so later changes by the caller change what the
         * filter matches.
         */
        public HandlerFilter setMessageCodeList(List<Integer> messageCodeList) {
            this.messageCodeList = messageCodeList;
            return this;
        }

        public List<Integer> getMessageCodeList() {
            return messageCodeList;
        }

        public OnMessageCallback getOnMessageCallback() {
            return mOnMessageCallback;
        }

        public HandlerFilter setOnMessageCallback(OnMessageCallback onMessageCallback) {
            mOnMessageCallback = onMessageCallback;
            return this;
        }
    }
}
