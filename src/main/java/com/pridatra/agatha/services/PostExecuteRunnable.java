/*
 * Runs on the main looper and starts a TravelResponseTask with the finished thread's service,
 * response and result code.
 */
package com.pridatra.agatha.services;

class PostExecuteRunnable implements Runnable {
    final FenceReadingsThread owner;

    PostExecuteRunnable(FenceReadingsThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        new TravelResponseTask(owner.service, owner.lastResponse, owner.resultCode).execute();
    }

}
