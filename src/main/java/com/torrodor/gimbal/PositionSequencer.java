/*
 * Plays a list of GimbalPose targets on the dock, one after another, on a background worker
 * thread, and reports each reached pose to a PositionListener. The worker holds lock for the whole
 * run and releases it only inside wait(), so the synchronized reply callbacks onPanFinished,
 * onTiltFinished and onTiltFeedback can run only while it waits, and they wake it with notify. A
 * pose with time 0 is sent as an absolute pan and tilt; any other time becomes a relative move
 * from currentPosition lasting that many seconds. stop() sets stopped and interrupts the worker,
 * which then resets its state and sends sendOp41.
 */
package com.torrodor.gimbal;

import com.torrodor.dock.DockRemoteManager;

import java.util.List;

public class PositionSequencer {

    /**
     * Thread running the current sequence; stop() and the end of a generic run clear it.
     */
    private Thread worker;
    /**
     * Monitor the worker holds for the entire run; every wait and notify in the class uses it.
     */
    private Object lock = new Object();
    private DockRemoteManager device;
    /**
     * Set by stop() and cleared by startSequence; the worker checks it after each wake.
     */
    private boolean stopped;
    /**
     * waitingPan and waitingTilt mark which query reply is expected next: after sendOp97 a pan
     * reply, after sendOp98 a tilt reply.
     */
    private boolean waitingPan;
    private boolean waitingTilt;
    /**
     * Pose being filled during a query; it becomes currentPosition once the tilt reply arrives.
     */
    private GimbalPose pendingPosition;
    /**
     * Last reached pose and the start point for relative moves; null forces a query before the
     * next relative move.
     */
    private GimbalPose currentPosition;
    /**
     * -1 means no pose has been reached yet.
     */
    private int currentIndex = -1;
    private PositionListener listener;
    /**
     * panArrived and tiltArrived are raised before each absolute pan and tilt command and cleared
     * by the matching finish callback; the worker wakes when the second of them clears.
     */
    private boolean panArrived;
    private boolean tiltArrived;

    public PositionSequencer(DockRemoteManager device) {
        this.device = device;
    }

    /**
     * Clearing currentPosition makes the next relative move query the gimbal again with
     * sendOp97.
     */
    private void reset() {
        this.currentPosition = null;
        this.pendingPosition = null;
        this.currentIndex = -1;
    }

    /**
     * Clears the flag the worker sets before its absolute pan command (the reply may come at once). A call with no move pending
     * does nothing.
     */
    public void onPanFinished() {
        // This blocks until the worker is inside wait(), so the flags are read only after both
        // commands are sent and the notify is not lost while the worker sleeps between commands.
        synchronized (lock) {
            if (panArrived) {
                panArrived = false;
                // wake the worker only once both axes have arrived
                if (!tiltArrived) {
                    lock.notify();
                }
            }
        }
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once and does the work on the worker. The GIMBAL_22 branch reads
     * positions.get(0), so it needs a non-empty list; the generic branch given an empty list only
     * sends sendOp41.
     */
    public void startSequence(final List<GimbalPose> positions, final int seconds) {
        stopped = false;
        // For this dock only the first pose is sent, followed by sendOp101AltWord(seconds). After
        // that wait, the last pose is reported as reached.
        if ("GIMBAL_22".equalsIgnoreCase(device.getDockConnection().getName())) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        GimbalPose pose = positions.get(0);
                        panArrived = true;
                        device.getDockConnection().sendOp99Word(pose.getPan());
                        // The 60 ms pause separates the pan command from the tilt command.
                        try {
                            Thread.sleep(60);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        tiltArrived = true;
                        device.getDockConnection().sendOp100Word(pose.getTilt());
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reached once both finish replies have arrived, or once stop() has
                        // interrupted the wait.
                        device.getDockConnection().sendOp101AltWord(seconds);
                        if (listener != null) {
                            listener.onPositionReached(0, positions.get(0));
                        }
                        try {
                            // Waits up to seconds; an interrupt from stop() during this wait ends
                            // it early.
                            lock.wait(seconds * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!stopped) {
                            currentIndex = positions.size() - 1;
                            currentPosition = positions.get(currentIndex);
                            if (listener != null) {
                                listener.onPositionReached(currentIndex, currentPosition);
                            }
                        } else {
                            reset();
                        }
                    }
                    // Sent after lock is released, whether the sequence finished or was stopped.
                    device.getDockConnection().sendOp41();
                }
            });
        } else {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        for (int index = 0, count = positions.size(); index < count; index++) {
                            GimbalPose pose = positions.get(index);
                            // Time 0 means an absolute move that the two finish callbacks
                            // complete; any other time means a timed relative move.
                            if (pose.getTime() == 0) {
                                panArrived = true;
                                device.getDockConnection().sendOp99Word(pose.getPan());
                                try {
                                    Thread.sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                tiltArrived = true;
                                device.getDockConnection().sendOp100Word(pose.getTilt());
                                try {
                                    // No timeout: the worker stays here until both finish replies
                                    // arrive or stop() interrupts it.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The start point is queried only when none is known: on the first
                                // relative pose, or after reset(). The replies arrive in order:
                                // onPanFeedback, then sendOp98, then onTiltFeedback, which
                                // notifies.
                                if (currentPosition == null) {
                                    // query the current pan/tilt before moving relatively
                                    pendingPosition = new GimbalPose();
                                    waitingPan = true;
                                    device.getDockConnection().sendOp97();
                                    try {
                                        // If stop() interrupts here, currentPosition stays null
                                        // and the !stopped check below skips the move.
                                        lock.wait();
                                        currentPosition = pendingPosition;
                                        pendingPosition = null;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!stopped) {
                                    // Example: current pan 350 and target 10 give (10 - 350) % 360
                                    // = -340, which is adjusted to 20, so sendOp101Ratio(20, time)
                                    // runs; current 10 and target 350 give -20 and sendOp102Ratio.
                                    int panDiff = GimbalDegreeParser.shortestAngleDiff(currentPosition.getPan(), pose.getPan());
                                    int tiltDiff = GimbalDegreeParser.shortestAngleDiff(currentPosition.getTilt(), pose.getTilt());
                                    // The signed diff is passed unchanged, and a diff of 0 goes to
                                    // sendOp102Ratio/sendOp104Ratio.
                                    if (panDiff > 0) {
                                        device.getDockConnection().sendOp101Ratio(panDiff, pose.getTime());
                                    } else {
                                        device.getDockConnection().sendOp102Ratio(panDiff, pose.getTime());
                                    }
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (tiltDiff > 0) {
                                        device.getDockConnection().sendOp103Ratio(tiltDiff, pose.getTime());
                                    } else {
                                        device.getDockConnection().sendOp104Ratio(tiltDiff, pose.getTime());
                                    }
                                    try {
                                        // The finish callbacks ignore relative moves because
                                        // panArrived and tiltArrived are not raised for them, so
                                        // this wait ends on the timeout or on stop()'s interrupt.
                                        lock.wait(pose.getTime() * 1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // After a stop the loop ends without reporting the pose; otherwise the
                            // pose becomes the base for the next relative move.
                            if (stopped) {
                                reset();
                                break;
                            } else {
                                currentPosition = pose;
                                currentIndex = index;
                            }
                            // The listener runs on the worker while lock is held, so a slow
                            // listener delays the reply callbacks.
                            if (listener != null) {
                                listener.onPositionReached(currentIndex, currentPosition);
                            }
                        }
                        // Sent once per run, including after a stop.
                        device.getDockConnection().sendOp41();
                    }
                    // Cleared only if the field still points at this thread, because stop() or a
                    // later startSequence may already have replaced it.
                    if (worker == Thread.currentThread()) {
                        worker = null;
                    }
                }
            });
        }
        worker.start();
    }

    /**
     * Acts only during the position query. It records pan, then asks for tilt with sendOp98.
     */
    public void onPanFeedback(byte[] rawData) {
        // Not synchronized: it only records pan and sends sendOp98, and the worker keeps waiting
        // until onTiltFeedback notifies.
        if (waitingPan) {
            GimbalPose pending = pendingPosition;
            if (pending != null) {
                waitingPan = false;
                pending.setPan(GimbalDegreeParser.parsePanDegree(rawData));
                device.getDockConnection().sendOp98();
                waitingTilt = true;
            }
        }
    }

    /**
     * Mirror of onPanFinished: it clears tiltArrived and notifies only if pan's flag is already
     * clear, so whichever finish reply comes second wakes the worker.
     */
    public void onTiltFinished() {
        synchronized (lock) {
            if (tiltArrived) {
                tiltArrived = false;
                if (!panArrived) {
                    lock.notify();
                }
            }
        }
    }

    /**
     * Last step of the query: stores tilt and wakes the worker waiting after sendOp97.
     */
    public void onTiltFeedback(byte[] rawData) {
        // Checked before taking lock, so a tilt reply that arrives outside a query is ignored.
        if (waitingTilt && pendingPosition != null) {
            synchronized (lock) {
                waitingTilt = false;
                pendingPosition.setTilt(GimbalDegreeParser.parseTiltDegree(rawData));
                lock.notify();
            }
        }
    }

    /**
     * Can be called from any thread; the interrupt breaks the worker out of wait or sleep, and its
     * catch blocks then see stopped.
     */
    public void stop() {
        stopped = true;
        Thread worker = this.worker;
        if (worker != null) {
            worker.interrupt();
            this.worker = null;
        }
        // Clears the start point so that the next sequence queries the gimbal again.
        reset();
    }

    /**
     * Called on the worker thread with the reached pose and its index in the list.
     */
    public interface PositionListener {
        void onPositionReached(int currentIndex, GimbalPose currentPosition);
    }
}
