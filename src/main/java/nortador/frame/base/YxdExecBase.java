/*
 * Runs YxdExecuteObj tasks either synchronously on the caller's thread or through a queue drained
 * by one worker thread at a time. addTask queues a task and DoExecute starts a worker unless
 * isExecing shows one is running; the worker takes tasks from the front, requeues those whose
 * Delay has not elapsed, and hands failures to the subclass's DoError, which may push a follow-up
 * task to the front. Finished tasks go back through Synchronize, which posts to the main looper
 * when a context exists. The static syncLock, shared by all instances, guards the queue and
 * isExecing.
 */
package nortador.frame.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;

public abstract class YxdExecBase {
	protected static Object syncLock = new Object();
	public Context context = null;
	private INotifyEvent OnTerminate = null;
	protected List<YxdExecuteObj> TaskList = new LinkedList<YxdExecuteObj>();
	protected boolean isConnect = false;// 是否已连接
	protected boolean isConnecting = false;// 是否正在连接
	protected boolean isExecing = false;// 是否正在执行
	protected boolean isNetError = false;// 是否网络断开
	//
	public INotifyEvent OnOffLine = null;// 断线监听事件
	public INotifyEvent OnReOnLine = null;// 恢复在线事件

	/**
	 * 构造
	 */
	public YxdExecBase(Context context) {
		// DoCreate and Clear are overridable hooks called here, so overrides run before a
		// subclass's own field initializers and constructor body.
		super();
		this.context = context;
		DoCreate();
		Clear();
	}

	protected void DoCreate() {
	}

	@Override
	protected void finalize() {
		Clear();
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	public void Clear() {
	}

	/**
	 * 执行对象方法
	 * 
	 * @param execObj
	 *            需要执行的对象
	 */
	protected void Execute(YxdExecuteObj execObj, boolean Async) {
		if (Async)
			addTask(execObj);// 放入队列执行
		else {
			// Resets result fields and fills Owner and context like the queued path, but runs on
			// the calling thread and calls DoEnd even if execution throws.
			InitExecObj(execObj);
			execObj.ResultCode = 0;
			execObj.ResultContent = null;
			execObj.ErrorMessage = null;
			if (execObj.Owner == null)
				execObj.Owner = this;
			if (execObj.context == null)
				execObj.context = context;
			try {
				// 在调用线程中同步执行
				YxdExecBase.ExecObj(execObj);
			} finally {
				execObj.DoEnd();
			}
		}
	}

	/* 触发终止事件 */
	protected void DoTerminate(Object sender) {
		if (OnTerminate != null)
			OnTerminate.exec(sender);
	}

	/**
	 * 设置终止事件
	 * 
	 * @param exec
	 *            事件方法
	 */
	public void setOnTerminate(INotifyEvent exec) {
		OnTerminate = exec;
	}

	/**
	 * 返回终止事件
	 */
	public INotifyEvent getOnTerminate() {
		return this.OnTerminate;
	}

	/**
	 * 清除任务列表
	 */
	public void ClearTask() {
		synchronized (syncLock) {
			TaskList.clear();
		}
	}

	/**
	 * 获取任务数量
	 * 
	 * @return 任务数量
	 */
	public int getTaskCount() {
		return TaskList.size();
	}

	/**
	 * 添加执行任务对象
	 * 
	 * @param obj
	 *            任务对象
	 */
	public void addTask(YxdExecuteObj obj) {
		addTask(obj, -1);
	}

	/**
	 * 添加执行任务
	 * 
	 * @param obj
	 *            任务对象
	 * @param position
	 *            任务插入列表位置
	 */
	public void addTask(YxdExecuteObj obj, int position) {
		if (obj != null) {
			obj.StartTime = System.currentTimeMillis();
			synchronized (syncLock) {
				if (TaskList == null)
					TaskList = new ArrayList<YxdExecuteObj>();
				// Re-adding a task already queued (by equals) moves it to the new place instead of
				// duplicating it; a negative position appends.
				int i = TaskList.indexOf(obj);
				if (i > -1)
					TaskList.remove(i);// 当前已存在则删除之前的任务
				if (position >= 0)
					TaskList.add(position, obj);
				else
					TaskList.add(obj);
			}
			DoExecute();
		}
	}

	/**
	 * 返回待执行任务对象
	 */
	protected YxdExecuteObj getTaskExecObj() {
		YxdExecuteObj obj = null;
		synchronized (syncLock) {
			if (TaskList == null)
				TaskList = new LinkedList<YxdExecuteObj>();
			if (TaskList.size() > 0) {
				obj = TaskList.get(0);// 第一个任务
				TaskList.remove(0);
			}
			// Clearing isExecing under the same lock as the empty check lets a task added right
			// afterwards start a new worker instead of waiting in the queue unseen.
			if (obj == null)
				isExecing = false;
		}
		return obj;
	}

	public void DoExecute(YxdExecuteObj obj, boolean Async) {
		Execute(obj, Async);
	}

	/**
	 * 执行任务列表
	 */
	protected void DoExecute() {
		boolean bln = false;
		//
		Object lock = syncLock;
		// Only checks the flag; the new thread's Execute sets it under the lock, so if two threads
		// start before either sets it, the second returns at once.
		synchronized (lock) {// 已在执行
			if (isExecing)
				return;
			bln = true;
		}
		if (!bln)
			return;
		//
		Thread thd = new Thread() {
			@Override
			public void run() {
				Execute();
			}
		};
		thd.start();
	}

	/**
	 * 执行任务
	 */
	private void Execute() {
		synchronized (syncLock) {
			if (isExecing)
				return;
			isExecing = true;
		}
		while (true) {
			YxdExecuteObj execObj = getTaskExecObj();
			if (execObj == null)
				break;
			// A delayed task that is not yet due goes to the back of the queue; when it is the
			// only task, the worker sleeps 100 ms before checking again instead of spinning.
			if (execObj != null && execObj.Delay > 0) {
				if ((System.currentTimeMillis() - execObj.StartTime) < execObj.Delay) {
					boolean isSleep = false;
					synchronized (syncLock) {
						if (TaskList != null)
							TaskList.add(execObj);
						isSleep = (TaskList.size() == 1);
					}
					if (isSleep) {
						try {
							Thread.sleep(100);
						} catch (Exception e) { // ignore
						}
					}
					continue;
				}
			}
			InitExecObj(execObj);
			execObj.ResultCode = 0;
			execObj.ResultContent = null;
			execObj.ErrorMessage = null;
			//
			try {
				if (execObj.Owner == null)
					execObj.Owner = this;
				if (execObj.context == null)
					execObj.context = context;
				ExecObj(execObj);
			} catch (Exception e) {
				MLog.e(getClass().getName(), "Execute. " + e.getMessage());
			}
			//
			boolean isOK = execObj.getIsOK();// 执行成功
			YxdExecuteObj errObj = null;
			if (!isOK) { // 执行失败
				// Result codes 3 and -2 mark the failure as a network error; any other failure
				// clears that mark.
				isNetError = (execObj.ResultCode == 3 || execObj.ResultCode == -2);
				errObj = DoError(execObj);
			} else if (isOK && isNetError) { // 恢复在线
				if (OnReOnLine != null) {
					isNetError = false;
					OnReOnLine.exec(execObj);
				}
			}
			// When DoError returns a task, the failed one goes back to the front and, if
			// different, the returned task is placed ahead of it, so it runs first; no end
			// notification is sent in that case.
			if (errObj != null) { // 放入处理列队前端
				synchronized (syncLock) {
					TaskList.add(0, execObj);
					if (errObj != execObj)
						TaskList.add(0, errObj);
				}
			} else {// 结束处理
				try {
					Synchronize(context, execObj, 1);
				} catch (Exception e) {
					MLog.e(getClass().getName(), "Execute DoEnd. " + e.getMessage());
				}
			}
		}
	}

	protected void InitExecObj(YxdExecuteObj execObj) {
	}

	protected abstract YxdExecuteObj DoError(YxdExecuteObj execObj);

	/**
	 * 执行对象方法
	 * 
	 * @param obj
	 *            需要执行的对象
	 */
	protected static void ExecObj(YxdExecuteObj obj) {
		if (obj != null) {
			try {
				// Exceptions from the task are caught and kept as its ErrorMessage instead of
				// reaching the caller.
				obj.DoExecute();
			} catch (Exception e) {
				obj.ErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * 同步方法
	 * 
	 * @param context
	 * @param ExecuteObj
	 *            参数对象
	 * @param what
	 */
	public static void Synchronize(Context context, YxdExecuteObj ExecuteObj,
			int what) {
		// With a context, the task is sent as a message with the given what to a MsgEventHandler
		// on the main looper; without one, DoEnd runs on the current thread.
		if (context != null) {
			Handler hdr = new MsgEventHandler(context.getMainLooper());
			Message msg = new Message();
			msg.obj = ExecuteObj;
			msg.what = what;
			hdr.sendMessage(msg);
		} else
			ExecuteObj.DoEnd();
	}

	/**
	 * 延时处理
	 * 
	 * @param context
	 */
	public static void delayedExec(final Context context, int delay,
			final INotifyEvent callback) {
		try {
			// Delays of zero or less become 20 ms; the Handler binds to the calling thread's
			// looper, and the callback receives the Runnable as its sender.
			if (delay <= 0)
				delay = 20;
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (callback != null)
						callback.exec(this);
				}
			}, delay);
		} catch (Exception ex) {
			if (context != null)
				MCommon.Hint(context, "错误：" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * 执行请求对象
	 * 
	 * @param aOwner
	 * @param execObj
	 */
	public static void ExecuteRequest(YxdExecBase aOwner,
			YxdExecuteObj execObj) {
		ExecuteRequest(aOwner, execObj, 0);
	}

	/**
	 * 执行请求对象
	 * 
	 * @param aOwner
	 * @param execObj
	 * @param delay
	 */
	public static void ExecuteRequest(YxdExecBase aOwner,
			YxdExecuteObj execObj, int delay) {
		// Fills Owner and context only where unset. With an owner the task joins its queue, where
		// Delay counts from enqueue time; otherwise a dedicated thread sleeps Delay ms, runs the
		// task and delivers it through Synchronize.
		if (execObj != null) {
			if (execObj.Owner == null)
				execObj.Owner = aOwner;
			if (execObj.context == null && aOwner != null)
				execObj.context = aOwner.context;
			execObj.Delay = delay;
			//
			if (aOwner != null)
				aOwner.addTask(execObj);
			else {// 独立执行
				ExecThread thd = new ExecThread() {
					@Override
					public void run() {
						if (this.execObj == null)
							return;
						this.execObj.ResultCode = 0;
						this.execObj.ResultContent = null;
						this.execObj.ErrorMessage = null;
						//
						try {
							if (this.execObj.Delay > 0)
								try {
									Thread.sleep(this.execObj.Delay);
								} catch (Exception e) { // ignore
								}
							//
							ExecObj(this.execObj);
						} catch (Exception e) {
							MLog.e(getClass().getName(), "Execute. " + e.getMessage());
						}
						//
						try {
							Synchronize(this.execObj.context,
									this.execObj,
									1);
						} catch (Exception e) {
							MLog.e(getClass().getName(), "Execute DoEnd. "
									+ e.getMessage());
						}
					}
				};
				thd.execObj = execObj;
				thd.start();
			}
		}
	}

	/**
	 * 独立执行线程
	 */
	protected static class ExecThread extends Thread {
		/**
		 * Carries the task into the anonymous thread subclass; it is set before start.
		 */
		public YxdExecuteObj execObj = null;
	}
}
