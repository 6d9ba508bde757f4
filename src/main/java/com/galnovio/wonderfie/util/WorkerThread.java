/*
 * Runs a reusable background loop that hands queued parameter maps to a handler: either a
 * MessageListener, or a method taking (Map, Map) that is found by reflection on a target object.
 * Producers call enqueue, which appends to messageQueue under queueLock and signals the condition.
 * In each round, run holds lock, checks the network, storage, Wi-Fi and pause requirements, and
 * drains messages through poll. It then either waits for a signal or an interval, or, when
 * stopWhenEmpty is set, fires the MessageCallback and ends. The singleton from getInstance keeps a
 * name-to-worker registry through which named workers are created, woken, flushed, resumed and
 * removed.
 */
package com.galnovio.wonderfie.util;

import android.text.TextUtils;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.activity.NetworkMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WorkerThread extends Thread
{
    public interface MessageListener {
        void onMessage(Map<String,Object> params,Map<String,Object> result);
    }

    /**
     * Created lazily by getInstance; its threadsByName holds every worker made through
     * getNamedThread.
     */
    private static WorkerThread instance;
    private boolean stopped = false;

    String methodName;
    Map<String,Object> defaultParams;
    Object target;
    Method callbackMethod;
    int intervalMinutes;
    MessageCallback callback;
    MessageListener listener;
    boolean paused = false;
    boolean stopWhenEmpty = false;
    private boolean flushRequested = false;
    /**
     * Set by every signal and cleared at the start of each round. Because run holds lock while it
     * works, a signaller's tryLock can fail; this flag then makes run skip its wait, so the signal
     * is not lost.
     */
    private volatile boolean signalPending = false;
    private String name;
    /**
     * Filled only on the instance whose createThread runs, which getNamedThread always makes the
     * singleton.
     */
    private Map<String,WorkerThread> threadsByName;
    int intervalSeconds;
    boolean requireNetwork;
    boolean requireSdcard;
    boolean requireWifi;
    Map<String,Object> extraParams;

    /**
     * run holds this for a whole round and releases it only inside condition.await or at the end
     * of the round.
     */
    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();

    //增加这把锁，用意是在消息队列中取数据以及添加数据时加锁，否则有可能同时操作这两个会发生错误
    final Lock queueLock = new ReentrantLock();

    final Vector<Map<String,Object>> readyMessages = new Vector<Map<String,Object>>();
    /**
     * Producers add here, and poll moves the whole batch into readyMessages, so producers and the
     * consumer contend only for queueLock.
     */
    Vector<Map<String,Object>> messageQueue = new Vector<Map<String,Object>>();

    public static WorkerThread getInstance() {
        if ( instance == null ) {
            instance = new WorkerThread();
        }
        return instance;
    }

    public static WorkerThread getNamedThread (String name)
    {
        if ( TextUtils.isEmpty(name) ) {
            // A null or empty name gets a random suffix from 0 to 9999, e.g. null becomes
            // "work_null_1234", so such calls normally create a new worker instead of sharing one.
            name = "work_" + name + "_" + (int)(Math.random()*10000);
        }
        return getInstance().createThread(name);
    }

    private WorkerThread createThread (String name)
    {
        // Returns the existing worker for a name or registers a new one. New workers get an empty,
        // non-null default map, so their loop calls the handler once per round even when nothing
        // is queued.
        if ( threadsByName==null ) {
            threadsByName = new HashMap<String,WorkerThread>();
        }
        synchronized (threadsByName) {
            WorkerThread worker = threadsByName.get(name);
            if ( worker==null ) {
                worker = new WorkerThread();
                worker.setDefaultParams(new HashMap<String, Object>());
                worker.name = name;
                threadsByName.put(name, worker);
           }
            return worker;
        }
    }

    public static void wakeAllThreads ()
    {
        getInstance().wakeRegisteredThreads();
    }

    private void removeThread (String name)
    {
        if ( threadsByName==null ) {
            threadsByName = new HashMap<String,WorkerThread>();
        }
        synchronized (threadsByName) {
            threadsByName.remove(name);
        }
    }

    private void wakeRegisteredThreads ()
    {
        if ( threadsByName==null ) {
            threadsByName = new HashMap<String,WorkerThread>();
        }
        synchronized (threadsByName) {
            for ( WorkerThread worker : threadsByName.values() ) {
                Logger.debug(getClass(), "notify thread:" + worker.name);
                worker.signalWorker();
            }
        }
    }

    /**
     * 设置工作间隔的分钟
     * @param mins
     */
    public void setIntervalMinutes (int mins)
    {
        intervalMinutes = mins;
        // Seconds are derived only while they are still 0: setIntervalMinutes(5) gives 300, a
        // later setIntervalMinutes(10) leaves it at 300, and an earlier setIntervalSeconds wins.
        if ( intervalSeconds == 0 ) {
            intervalSeconds = mins * 60;
        }
    }

    public void setCallback (MessageCallback callback)
    {
        this.callback = callback;
    }

    public void setListener (MessageListener listener)
    {
        this.listener = listener;
    }

    /**
     * 注册一个处理器方法来处理消息
     * @param targetObject
     * @param methodName
     */
    public void setTarget (Object targetObject,String methodName)
    {
        this.target = targetObject;
        this.methodName = methodName;
        // The handler is resolved once here and must accept two Map parameters; changing the
        // target later requires calling setTarget again.
        this.callbackMethod = AppUtils.findMethod(
                targetObject.getClass(), methodName, Map.class, Map.class);
    }

    /**
     * 设置默认参数
     * @param params
     */
    public void setDefaultParams (Map<String,Object> params)
    {
        this.defaultParams = params;
    }

    /**
     * 在处理完一次消息后是否就销毁线程。
     * @param stop
     */
    public void setStopWhenEmpty (boolean stop)
    {
        this.stopWhenEmpty = stop;
    }

    public void setIntervalSeconds (int secs)
    {
        intervalSeconds = secs;
    }

    /**
     * 另一个线程设置消息到队列
     * @param params
     */
    public void enqueue (Map<String,Object> params)
    {
        try {
            //这里加锁的主要目的是让队列操作与取出消息操作互斥
            queueLock.lock();
            {
                //加锁成功的话做相关入列消息操作
                try {
                    messageQueue.add(params);
                } catch ( Exception e ) {
                    e.printStackTrace();
                } finally {
                    //关闭锁
                    queueLock.unlock();
                }
            }

            //下面是入列消息之后 通知另一个信号进行处理
            signalPending = true;

            // tryLock fails while another thread holds lock, for example run in the middle of a
            // round; signalPending, set just above, then stops the message from waiting a whole
            // interval.
            if ( lock.tryLock(50, TimeUnit.MICROSECONDS) ) {
                try {
                    Logger.info(getClass(),"notify");
                    condition.signal();
                } catch ( Exception e ) {
                    Logger.info(getClass(),"InterruptedException");
                } finally {
                    Logger.info(getClass(),"notifyMsg unlock");
                    lock.unlock();
                }
            }
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        }
    }

    public void setRequireNetwork (boolean require)
    {
        requireNetwork = require;
    }

    public void requestFlushAll ()
    {
        // Walks this instance's registry, so it reaches named workers only when called on
        // getInstance(); resumeAll below works the same way.
        if ( threadsByName==null ) {
            threadsByName = new HashMap<String,WorkerThread>();
        }
        synchronized (threadsByName) {
            for ( WorkerThread worker : threadsByName.values() ) {
                worker.requestFlush();
            }
        }
    }

    public void setRequireWifi (boolean require)
    {
        requireWifi = require;
    }

    public void resumeAll ()
    {
        if ( threadsByName==null ) {
            threadsByName = new HashMap<String,WorkerThread>();
        }
        synchronized (threadsByName) {
            for ( WorkerThread worker : threadsByName.values() ) {
                worker.resumeWorker();
            }
        }
    }

    public void setRequireSdcard (boolean require)
    {
        requireSdcard = require;
    }

    public void stopThread ()
    {
        stopAndRelease(false);
    }

    public void stopAndRelease (boolean release)
    {
        // Releasing also pauses the worker, so the inner message loop breaks after its current
        // message. In both cases, stopped ends run at its next loop check and the name leaves the
        // registry.
        if ( release ) {
            paused = true;
        }
        stopped = true;
        signalWorker();
        getInstance().removeThread(name);
    }

    public void pause ()
    {
        paused = true;
        signalWorker();
    }

    public void resumeWorker ()
    {
        paused = false;
        signalWorker();
    }

    public void requestFlush ()
    {
        // Breaks the inner message loop after the current message and forces the wait branch for
        // one round, even with stopWhenEmpty set; run clears the flag there.
        flushRequested = true;
        signalWorker();
    }

    public void signalWorker(){
        signalPending = true;
        try {
            // 取得锁
            if ( lock.tryLock(50, TimeUnit.MICROSECONDS) ) {
                try {
                    Logger.info(getClass(),"notify");
                    condition.signal();
                } catch ( Exception e ) {
                    Logger.info(getClass(),"InterruptedException");
                } finally {
                    Logger.info(getClass(),"notifyMsg unlock");
                    lock.unlock();
                }
            }
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        }
    }

    public Map<String,Object> poll ()
    {
        // readyMessages is refilled only when it is empty. If queueLock cannot be taken within the
        // timeout, the refill is skipped and null may be returned while messages still sit in
        // messageQueue for a later round.
        if ( readyMessages.size() == 0 ) {
            try {
                if(queueLock.tryLock(50,TimeUnit.MICROSECONDS)){
                    try {
                        readyMessages.addAll(messageQueue);
                        messageQueue.clear();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }  finally {
                        queueLock.unlock();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ( readyMessages.size() != 0 ) {
            Map<String,Object> params = readyMessages.firstElement();
            if ( params != null ) {
                try {
                    readyMessages.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return params;
        } else {
            return null;
        }
    }

    /**
     * 启动线程
     */
    public void startWorker()
    {
        // isAlive is false both before start and after run has ended; in the second case start
        // throws IllegalThreadStateException, which is caught and printed, so a finished worker is
        // not restarted this way.
        if (!isAlive()) {
            Logger.info(getClass(),"worker thread start");
            try {start();} catch (Exception e) {e.printStackTrace();}
        } else {
            Logger.info(getClass(),"worker thread already start");
        }
    }

    @Override
    public void run () {

        // 不断循环获取消息队列数据,注：使用 stopped 来控制线程的终止
        while( !stopped )
        {
            //是否等待 标志
            boolean shouldWait = false;
            lock.lock();
            // Cleared while lock is held, so only signals that arrive during this round keep it
            // true and skip the coming wait.
            signalPending = false;

            //下面的代码,在执行其它任务期间，加锁以阻塞其它进程，等下一次执行再放开锁。

            if ( requireNetwork && !DeviceUtils.isNetworkConnected() ) {
                Logger.info(getClass(), "network not available, wait ");
                shouldWait = true;
            }
            if ( requireSdcard && !DeviceUtils.isExternalStorageMounted() ) {
                Logger.info(getClass(),"sdcard not available, wait ");
                shouldWait = true;
            }
            if ( requireWifi && !NetworkMonitor.getInstance().isWifiConnected() ) {
                Logger.info(getClass(),"wifi not available, wait ");
                shouldWait = true;
            }
            if ( paused ) {
                shouldWait = true;
            }
            // When any requirement fails or the worker is paused, nothing is taken this round and
            // messages stay queued.
            if ( shouldWait == false ) {
                Map<String, Object> params = poll();
                if ( params == null ) {
                    // With no message, defaultParams is dispatched instead, which turns a worker
                    // with non-null defaults into periodic work run once per round.
                    params = defaultParams;
                }
                while ( params != null ) {
                    // A listener takes precedence; the reflected target method is used only when
                    // no listener is set.
                    if ( listener == null ) {
                        AppUtils.invokeMethod(callbackMethod, target,null,params);
                    } else {
                        listener.onMessage(extraParams,params);
                    }
                    if ( paused || flushRequested ) {
                        break;
                    }
                    params = poll();
                }//获取消息结束
            }
            /**
             * 如果取不到消息：
             * 如果设了周期执行，就等待周期时间.
             * 如果没设置周期执行，就break循环，并触发回调
             */
            if ( paused || flushRequested || !stopWhenEmpty) {
                // The loop ends only when stopWhenEmpty is set and the round was neither paused
                // nor flushed; every other case waits and then loops again.
                flushRequested = false;
                if ( intervalSeconds == 0 ) {
                    intervalSeconds = intervalMinutes * 60;
                }
                // In the foreground the minutes value is used as a count of seconds:
                // intervalMinutes 5 with intervalSeconds 300 waits 5 seconds in the foreground and
                // 300 in the background, and 0 waits until signalled.
                int interval = DeviceUtils.isAppInForeground()?intervalMinutes:intervalSeconds;
                try {
                    if ( signalPending ) {
                        // A signal came during this round, so the next round starts at once.
                    } else if ( interval == 0 ) {
                        // 没有设置，则等待被唤醒
                        condition.await();
                    } else {
                        // 否则等待规定的时间
                        condition.await(interval, TimeUnit.SECONDS);
                    }
                } catch ( InterruptedException e ) {
                    Logger.info(getClass(),"InterruptedException");
                }
                lock.unlock();
            }else{
                // Reached only with stopWhenEmpty set; the callback receives two nulls, and the
                // thread exits after releasing lock.
                if ( callback != null ) {
                    callback.handleCallBack(null, null);
                }
                lock.unlock();
                break;
            }
        }
    }//函数结束
}
