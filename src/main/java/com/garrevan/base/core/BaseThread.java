/*
 * Repeats a sleep of sleepTime milliseconds followed by the loop() hook while the volatile flag is
 * true; an exception from either is printed and the loop keeps going.
 */
package com.garrevan.base.core;

public class BaseThread extends Thread{
    
    private final static String TAG = "BaseThread";
    /**
     * 线程休眠时间
     */
    protected int sleepTime = 500;
    protected volatile boolean flag = true;
    
    @Override
    public void run() {
        while (flag){
            try {
                sleep(sleepTime);
                loop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void loop() throws InterruptedException{}

    public void stopThread() {
        // The loop stops only after its current sleep and loop() pass finish.
        flag=false;
    }
    
    public void startThread() {
        flag = true;
    }
    
    
}
