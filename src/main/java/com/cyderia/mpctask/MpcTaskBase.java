/*
 * Queues work objects and runs them one by one on a single background thread, then hands each
 * object to its callback through a Handler on a main looper. post records the start time and
 * queues the object. addTask changes the list under the static lock, then DoExecute submits
 * Execute to the executor unless the execing flag is already set. Execute drains the queue through
 * getExeObj, which clears the flag once the queue is empty. For each object it calls Execute, then
 * DoExecuted, then ErrorProc, then doCallBack. clear posts callbacks for queued objects without
 * running them; stop drops them silently.
 */
package com.cyderia.mpctask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MLog;

/**
 * 任务队列：按加入顺序在单线程中依次执行任务，并在主线程回调
 */
public class MpcTaskBase implements IMpcTaskBase {
    protected final static String TAG = "MpcTaskBase";

    /**
     * The lock is static, so it is shared by every instance of this class; the execing flag is
     * kept per queue.
     */
    protected static Object syncLock = new Object();

    /**
     * Pending objects in order, with index 0 next to run; code that finds the list null recreates
     * it before use.
     */
    protected List<MpcExecObj> TaskList = new LinkedList<MpcExecObj>();
    /**
     * 是否正在Exec中...
     */
    private boolean execing = false;

    public Context context;

    public MpcTaskBase(Context context) {
        Init(context);
    }

    public void Init(Context context) {
        this.context = context;
    }

    /**
     * 执行任务
     *
     * @param obj
     */
    @Override
    public void post(MpcExecObj obj) {
        obj.startTime = System.currentTimeMillis();
        addTask(obj);
    }

    /**
     * 全部任务取消
     */
    @Override
    public void clear() {
        doClear(true);
    }

    @Override
    public int getCount() {
        return TaskList.size();
    }

    /**
     * 全部任务取消 (停止执行，不回调)
     */
    public void stop() {
        doClear(false);
    }

    /**
     * 加入执行队列...
     *
     * @param obj
     */
    protected void addTask(MpcExecObj obj) {
        if (obj != null) {
            synchronized (syncLock) {
                if (TaskList == null) {
                    TaskList = new ArrayList<MpcExecObj>();
                    TaskList.add(obj);
                } else {
                    // indexOf compares with equals, so an object already waiting is not queued a
                    // second time.
                    int i = TaskList.indexOf(obj);
                    if (i < 0)
                        TaskList.add(obj);
                }
            }
            // Called outside the lock; if a drain is already running, its loop will reach the new
            // object.
            DoExecute();
        }
    }

    /**
     * 加入执行队列...
     *
     * @param obj
     */
    protected void addTask(MpcExecObj obj, int position) {
        if (obj != null) {
            synchronized (syncLock) {
                if (TaskList == null)
                    TaskList = new ArrayList<MpcExecObj>();
                // position must be from 0 to the list size, or add throws before DoExecute runs;
                // position 0 makes the object the next one taken.
                TaskList.add(position, obj);
            }
            DoExecute();
        }
    }

    protected void DoExecute() {
        boolean exeLock;

        // 采用syncLock 判断是否正在执行
        synchronized (syncLock) {
            // The flag only decides whether to submit a runnable. A submission that turns out to
            // be extra runs later on the same thread and either drains leftovers or finds the
            // queue empty.
            exeLock = execing;
        }
        try {
            if (!exeLock)
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        Execute();
                    }
                });
        } finally {
        }
    }

    /**
     * One worker thread, so at most one Execute runs at a time and runnables run in submission
     * order.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    /**
     * 清除队列中的任务
     *
     * @param runCallBack 执行回调...
     */
    protected void doClear(boolean runCallBack) {
        synchronized (syncLock) {
            if (runCallBack) {
                MpcExecObj obj;

                // Each queued object is removed and marked for callback without being executed;
                // getExeObj clears execing when the list runs out.
                while (true) {
                    if ((obj = getExeObj()) != null) {
                        obj.executeCallBack = true;
                        doCallBack(obj);
                    } else {
                        break;
                    }
                }
            } else {
                if (TaskList != null) {
                    TaskList.clear();
                }
            }

            execing = false;
        }
    }

    /**
     * 从执行队列获取执行对象...
     */
    protected MpcExecObj getExeObj() {
        MpcExecObj obj = null;
        synchronized (syncLock) {
            if (TaskList == null)
                TaskList = new LinkedList<MpcExecObj>();

            // With queue [A, B], this returns A and leaves [B]; with an empty queue it returns
            // null and clears execing, so the next DoExecute submits a new drain.
            if (TaskList.size() > 0) {
                obj = TaskList.get(0);
                TaskList.remove(0);
            }
            if (obj == null) {
                execing = false;
            }
        }
        return obj;
    }

    /**
     * 执行回调...
     *
     * @param obj
     */
    protected void doCallBack(MpcExecObj obj) {
        Handler handler;
        // Clearing executeCallBack before posting means a repeated call for the same object posts
        // nothing until the flag is set again.
        if (obj != null && obj.executeCallBack && obj.callback != null) {// 执行回调控制设定...
            obj.executeCallBack = false;
            // The looper comes from the object's context, else from this queue's context, which is
            // then stored on the object.
            if (obj.context != null)
                handler = new MsgEventHandler(obj.context.getMainLooper());
            else if (context != null) {
                handler = new MsgEventHandler(context.getMainLooper());
                obj.context = context;
            } else {
                // Without any context, the callback is posted to the main Looper.
                handler = new MsgEventHandler(Looper.getMainLooper());
            }

            Message msg = new Message();
            msg.obj = obj;
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    public class MsgEventHandler extends Handler {
        public MsgEventHandler(Looper looper) {
            super(looper);
        }

        public MsgEventHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // asSubclass throws for any other object type; the catch below drops such messages
                // and logs any exception from the callback.
                if (msg != null && msg.obj != null
                        && msg.obj.getClass().asSubclass(MpcExecObj.class) != null) {// execobj
                    MpcExecObj exeObj = (MpcExecObj) msg.obj;
                    if (exeObj.callback != null)
                        exeObj.callback.exec(exeObj);
                }
            } catch (Exception e) {
                MLog.e(TAG, "handleMessage callback. " + e.getMessage());
            }
        }
    }

    /**
     * Time at which the last Execute call returned without throwing.
     */
    protected long lastTick = 0;

    /**
     * 执行队列...
     */
    private void Execute() {
        MpcExecObj execObj;

        synchronized (syncLock) {
            if (execing)
                return;// 已经在执行中...
            // Set under the lock, so an extra runnable that starts while this one runs returns at
            // once.
            execing = true;
        }

        while (true) {
            // 取出下一个任务，队列为空时结束
            if ((execObj = getExeObj()) == null) {
                break;
            }

            // 初期化...
            execObj.result = null;
            // Each run starts with no result and with the callback enabled; DoExecuted(isOK) may
            // clear executeCallBack to suppress the callback.
            execObj.executeCallBack = true;

            try {
                // If Execute or parsing throws, result stays null, so isOK below is false.
                String s = execObj.Execute();
                lastTick = System.currentTimeMillis();
                // 通讯成功，解析结果
                DoExecuted(execObj, s);
            } catch (Exception ex) {
                MLog.e(TAG, "Execute. " + ex.getMessage());
            }

            boolean isOK = execObj.isOK();

            try {
                execObj.DoExecuted(isOK);
            } catch (Exception ex) {
                MLog.e(TAG, "Execute DoExecuted. " + ex.getMessage());
            }

            try {
                // ErrorProc runs only for a parsed reply that does not report success; runs with
                // no result skip it.
                if (!isOK && execObj.result != null) {
                    ErrorProc(execObj);
                }

                // 执行回调...
                if (execObj.executeCallBack && execObj.callback != null)
                    doCallBack(execObj);
            } catch (Exception ex) {
                MLog.e(TAG, "Execute callback. " + ex.getMessage());
            }
        } // while...
    }

    protected void DoExecuted(MpcExecObj execObj, String s) {
        // A null or empty reply leaves result null.
        if (!TextUtils.isEmpty(s))
            execObj.result = JSONObject.parseObject(s);
    }

    /**
     * Does nothing here; subclasses can override it to react to failed replies.
     */
    protected void ErrorProc(MpcExecObj execObj) {
    }

    /**
     * 执行对象 扩展..
     */
    public abstract static class MpcExecObj {
        protected boolean reConnect = true;

        public Context context;

        public INotifyEvent callback;

        public JSONObject result;

        public long startTime;

        public boolean executeCallBack;// 回调控制

        public abstract String Execute();

        public void DoExecuted(boolean IsOK) {
        }// exec completed

        public boolean isOK() {
            // For example, {"success":1} gives true; {"success":0} or a missing key reads as 0 and
            // gives false.
            return (result != null && result.getIntValue("success") == 1);
        }

        public int getErrorCode() {
            // Returns 0 when there is no result or no errcode key.
            return result != null ? result.getIntValue("errcode") : 0;
        }

        public String getErrorMsg() {
            return result != null ? result.getString("errmsg") : null;
        }
    }
}
