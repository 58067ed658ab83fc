/*
 * Background loop for RealTimeAnalytics: while running, it sleeps sleepMs and then runs one
 * sendCycle; a negative sleepMs skips the loop entirely.
 */
package com.jalvilix.androidsdk.data.analytics;

class SendLoop implements Runnable
{
    final RealTimeAnalytics analytics;

    SendLoop(RealTimeAnalytics realTimeAnalytics) {
        analytics = realTimeAnalytics;
    }

    @Override
    public void run()
    {
        if(analytics.sleepMs >= 0) {
            while(analytics.running) {
                try {
                    Thread.sleep(analytics.sleepMs);
                } catch (InterruptedException e) {}

                analytics.sendCycle();
            }
        }
    }
}
